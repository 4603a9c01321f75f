/*
 * Exposes the types field name a field type was built with, such as "INT" or "ANY".
 */
package com.calnolio.base_superjava.beam._internal;

import org.jetbrains.annotations.NotNull;

public interface ScottysTypesFieldNameOwner {
    @NotNull
    String getScottyTypesFieldName();
}
