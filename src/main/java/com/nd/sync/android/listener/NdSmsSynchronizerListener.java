/*
 * Declares nothing new; implementers provide the four NdPimSynchronizerListener callbacks.
 */
package com.nd.sync.android.listener;

public interface NdSmsSynchronizerListener extends NdPimSynchronizerListener {

}
