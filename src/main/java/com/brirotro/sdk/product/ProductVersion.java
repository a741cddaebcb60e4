package com.brirotro.sdk.product;

import org.jetbrains.annotations.NotNull;

/**
 * One product of a suite: its type, name, version, build date, item number, UDI and the id of its
 * instructions for use.
 */
public final class ProductVersion {
    @NotNull private String productType = "";
    @NotNull private String name = "";
    @NotNull private String version = "";
    @NotNull private String buildDate = "";
    @NotNull private String itemNumber = "";
    @NotNull private String udi = "";
    @NotNull private String documentId = "";

    @NotNull public String getProductType() { return productType; }
    public void setProductType(@NotNull String value) { productType = value; }
    @NotNull public String getName() { return name; }
    public void setName(@NotNull String value) { name = value; }
    @NotNull public String getVersion() { return version; }
    public void setVersion(@NotNull String value) { version = value; }
    @NotNull public String getBuildDate() { return buildDate; }
    public void setBuildDate(@NotNull String value) { buildDate = value; }
    @NotNull public String getItemNumber() { return itemNumber; }
    public void setItemNumber(@NotNull String value) { itemNumber = value; }
    @NotNull public String getUdi() { return udi; }
    public void setUdi(@NotNull String value) { udi = value; }
    @NotNull public String getDocumentId() { return documentId; }
    public void setDocumentId(@NotNull String value) { documentId = value; }
}
