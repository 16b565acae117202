/*
 * Declares a single string constant that only this file can use as a key.
 */
package com.rendavan.app

/**
 * Being private, this constant is not visible outside this file.
 */
private const val LAST_MACHINE_KEY = "lastPlanMachine"
