/*
 * Declares no members, so it holds no state or behaviour.
 */
package com.quanetia.trainchinese.library;

public class DataBindingTriggerClass {
}
