/* Stand-in for the game's native engine library (libgame.so), which is not part of this project:
 * it holds only the timer callback that MyAlerter calls, and says that the timer fired. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_solnotor_qiumishijiebei_MyAlerter_timesUp(JNIEnv *env, jclass cls)
{
    printf("engine stand-in: timesUp\n");
    fflush(stdout);
}
