/*
 * An Activity with no members, so all behaviour comes from Activity itself.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;

public class PgateSetActivity extends Activity
{
}
