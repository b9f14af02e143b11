/*
 * Declares an empty public manager type with no fields or methods.
 */
package com.nd.sync.android.sync;

public class PimManager {

}
