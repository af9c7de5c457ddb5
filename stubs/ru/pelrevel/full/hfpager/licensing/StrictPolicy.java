/*
 * Stand-in for the store-licensing library's StrictPolicy (not served by Maven Central):
 * RegActivity only hands it to LicenseChecker.
 */
package ru.pelrevel.full.hfpager.licensing;

public class StrictPolicy {
}
