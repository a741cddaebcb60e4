/*
 * A LogGroup whose getDetail returns the settable detail field, empty until set.
 */
package com.brirotro.sdk.faillog;

import com.brirotro.sdk.logmodel.LogGroup;

public class FailLogDetail extends LogGroup {
  public String detail = "";

  @Override
  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }
}
