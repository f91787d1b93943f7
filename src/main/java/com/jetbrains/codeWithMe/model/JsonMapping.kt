/*
 * Holds one Jackson mapper with the Kotlin module, shared by all callers. decode returns Any, so
 * callers cast, and malformed or mismatched JSON makes Jackson throw.
 */
package com.jetbrains.codeWithMe.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.reflect.KClass

object JsonMapping {
  private val mapper = Mapper(jacksonObjectMapper())

  fun mapper(): Mapper = mapper

  class Mapper(private val objectMapper: ObjectMapper) {
    fun encode(value: Any): String = objectMapper.writeValueAsString(value)

    fun decode(json: String, type: KClass<*>): Any = objectMapper.readValue(json, type.java)
  }
}
