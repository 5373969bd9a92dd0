/*
 * Callbacks for item selection, closing with a reason, and refresh start and end.
 */
package com.solnotor.qiumishijiebei;

public interface IDialogServer {
    public void onItemSelected(int indexSelected);
    public void onClose(String reason);
    public void onRefreshBegin();
    public void onRefreshEnd();
}
