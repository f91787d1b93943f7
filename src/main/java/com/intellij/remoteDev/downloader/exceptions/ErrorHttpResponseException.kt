/*
 * Unchecked; the message reads like "HTTP 404: not found".
 */
package com.intellij.remoteDev.downloader.exceptions

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) :
  RuntimeException("HTTP $responseCode: $presentableMessage")
