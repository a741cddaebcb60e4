package com.brirotro.sdk.faillog;

import com.brirotro.sdk.log.BaseLogInfo;

public class FailLogDetail extends BaseLogInfo {
  public String detail = "";

  /**
   * Returns an empty string until setDetail is called.
   */
  @Override
  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }
}
