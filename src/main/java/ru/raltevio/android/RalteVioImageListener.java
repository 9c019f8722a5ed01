/*
 * Tells RalteVioView whether its banner web view's first load succeeded.
 */
package ru.raltevio.android;

interface RalteVioImageListener {

    void onImageLoaded();

    void onImageFailed();
}
