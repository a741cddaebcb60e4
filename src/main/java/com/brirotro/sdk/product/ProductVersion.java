package com.brirotro.sdk.product;

import org.jetbrains.annotations.NotNull;

/**
 * One product of a suite: its type (the name it is looked up by), description, revision, build
 * date, item number, UDI and the id of its instructions for use.
 */
public final class ProductVersion {
    @NotNull private String name = "";
    @NotNull private String description = "";
    @NotNull private String revision = "";
    @NotNull private String date = "";
    @NotNull private String itemNumber = "";
    @NotNull private String udi = "";
    @NotNull private String documentId = "";

    @NotNull public String getName() { return name; }
    public void setName(@NotNull String value) { name = value; }
    @NotNull public String getDescription() { return description; }
    public void setDescription(@NotNull String value) { description = value; }
    @NotNull public String getRevision() { return revision; }
    public void setRevision(@NotNull String value) { revision = value; }
    @NotNull public String getDate() { return date; }
    public void setDate(@NotNull String value) { date = value; }
    @NotNull public String getItemNumber() { return itemNumber; }
    public void setItemNumber(@NotNull String value) { itemNumber = value; }
    @NotNull public String getUdi() { return udi; }
    public void setUdi(@NotNull String value) { udi = value; }
    @NotNull public String getDocumentId() { return documentId; }
    public void setDocumentId(@NotNull String value) { documentId = value; }
}
