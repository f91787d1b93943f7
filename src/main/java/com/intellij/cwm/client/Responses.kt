package com.intellij.cwm.client

import java.io.IOException

// The server answers {} where nothing is owed.
class EmptyResponse

class EndpointNotFoundException(message: String, cause: Throwable) : IOException(message, cause)
