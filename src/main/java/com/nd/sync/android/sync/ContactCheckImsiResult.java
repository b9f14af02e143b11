/*
 * Declares an empty public result type with no fields or methods.
 */
package com.nd.sync.android.sync;

public class ContactCheckImsiResult
{
}
