/*
 * Stand-in for libVuforia, the native library of the Vuforia (QCAR) engine. The engine is not
 * rebuilt: MyARFragment and MyARActivity only need the library to exist and load. Its calls from
 * libARTrackingMobile are stood in by stubs/native/ARTrackingMobile/VuforiaDevice.c.
 */
