/*
 * Stand-in for the SDK's native library "brirotro", which the first commit loads (loader/NativeLoader,
 * called by command/checkmeo2/utils/CRC8 before its CRC) but does not hold. The Checkme O2 CRC-8 runs in
 * Java (CRC8Java), so loading is all that CRC8 needs of it; it exports no function.
 */
#include <jni.h>
