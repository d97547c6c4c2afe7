/*
 * Package-private enum with four constants, NONE last, and no behaviour.
 */
package toyota.motor.thailand;

enum IntentSoure
{
	NATIVE_APP_INTENT,
	PRODUCT_SEARCH_LINK,
	ZXING_LINK,
    NONE;
}
