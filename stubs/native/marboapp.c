/*
 * Stand-in for libmarboapp, the native library PritalioView's chart renderer used, which can't be
 * had here. It exists only so that System.loadLibrary("marboapp") succeeds (e.g. under Robolectric
 * on the JVM). It has no functions: the Java stand-in PritalioView draws by itself and declares
 * no native methods.
 *
 * Built with: gcc -shared -fPIC -o target/native/libmarboapp.so stubs/native/marboapp.c
 */

/* ISO C forbids an empty translation unit; a typedef satisfies that and adds no symbol. */
typedef int marboapp_stand_in_unused;
