/*
 * Read a named column of the cursor's current row; a missing column throws.
 */
package com.jalmezo.module_quickshare.handler

import android.database.Cursor

fun Cursor.getLongData(column: String): Long = getLong(getColumnIndexOrThrow(column))

fun Cursor.getStringData(column: String): String? = getString(getColumnIndexOrThrow(column))

fun Cursor.getIntData(column: String): Int = getInt(getColumnIndexOrThrow(column))
