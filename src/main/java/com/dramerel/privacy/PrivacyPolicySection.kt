/*
 * Immutable title and body pair that forms one privacy policy section.
 */
package com.dramerel.privacy

data class PrivacyPolicySection(val title: String, val body: String)
