/*
 * Holds the product data for the About screen as seven mutable strings. Each string has a plain
 * getter and setter, with no other logic and no state shared between them.
 */
package com.brirotro.sdk.product;

import org.jetbrains.annotations.NotNull;

/**
 * The product data shown in About: description (suite or product name), revision, build date,
 * UDI, item number, instructions-for-use id and the suite description.
 */
public final class ProductSettings {
    /**
     * Every field starts as an empty string, so a getter returns "" until its setter has run. The
     * setters store the value exactly as given, without any check.
     */
    @NotNull private String description = "";
    @NotNull private String revision = "";
    @NotNull private String date = "";
    @NotNull private String udi = "";
    @NotNull private String itemNumber = "";
    @NotNull private String instructionsText = "";
    @NotNull private String suiteDescription = "";

    /**
     * Each pair simply reads or replaces one field. No setter depends on another, so the setters
     * can be called in any order.
     */
    @NotNull public String getDescription() { return description; }
    public void setDescription(@NotNull String value) { description = value; }
    @NotNull public String getRevision() { return revision; }
    public void setRevision(@NotNull String value) { revision = value; }
    @NotNull public String getDate() { return date; }
    public void setDate(@NotNull String value) { date = value; }
    @NotNull public String getUdi() { return udi; }
    public void setUdi(@NotNull String value) { udi = value; }
    @NotNull public String getItemNumber() { return itemNumber; }
    public void setItemNumber(@NotNull String value) { itemNumber = value; }
    @NotNull public String getInstructionsText() { return instructionsText; }
    public void setInstructionsText(@NotNull String value) { instructionsText = value; }
    @NotNull public String getSuiteDescription() { return suiteDescription; }
    public void setSuiteDescription(@NotNull String value) { suiteDescription = value; }
}
