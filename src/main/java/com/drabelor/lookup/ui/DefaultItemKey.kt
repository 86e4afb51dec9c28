/*
 * Key function that returns null for every value it is given.
 */
package com.drabelor.lookup.ui

private object DefaultItemKey : (Any?) -> Any?
{
	override fun invoke(value: Any?) = null
}
