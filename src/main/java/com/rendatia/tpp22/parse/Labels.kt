/*
 * String constants used as labels for test-record and patient-profile data.
 */
package com.rendatia.tpp22.parse

const val PARSE_LABEL_TEST_RECORD = "TEST_RECORD"
const val PARSE_LABEL_PATIENT_PROFILE = "PATIENT_PROFILE"
