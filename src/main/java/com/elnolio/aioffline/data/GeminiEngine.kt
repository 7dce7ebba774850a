package com.elnolio.aioffline.data

import B.a_2
import B.b
import B.c_2

import C.H_2
import C.u_2
import C.w_2

import com.google.ai.client.generativeai.common.GenerateContentRequest
import com.google.ai.client.generativeai.internal.util.toInternal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

object GeminiEngine {

    private const val API_KEY = "YOUR_GEMINI_API_KEY_HERE"

    private val config = u_2.a_2().let { builder ->
        builder.a = 0.1f        // temperature
        builder.b = 40          // top-k
        builder.c = 0.95f       // top-p
        builder.d = 1024        // max output tokens
        u_2(builder.a, builder.b, builder.c, builder.d)
    }

    private val safetySettings = listOf(
        H_2(w_2.HARASSMENT),
        H_2(w_2.HATE_SPEECH),
        H_2(w_2.SEXUALLY_EXPLICIT),
        H_2(w_2.DANGEROUS_CONTENT)
    )

    /**
     * Built once with the object and shared by every request.
     */
    private val generativeModel = B.d(config, safetySettings)

    /**
     * False while the key is blank or still contains the marker text.
     */
    fun isEnabled(): Boolean =
        API_KEY.isNotBlank() && !API_KEY.contains("YOUR_GEMINI_API_KEY")

    /**
     * Each call sends one new user turn with no earlier turns, reusing the shared model's
     * settings.
     */
    fun streamResponse(prompt: String): Flow<String> {
        val model = generativeModel
        // Single user turn carrying the prompt text
        val builder = C.g.a_2()
        builder.a = "user"
        c_2(prompt).invoke(builder)
        val contents = listOf(C.g(builder.a, builder.b))
        val request = GenerateContentRequest(
            model.a,
            contents.map { it.toInternal() },
            model.c?.map { it.toInternal() },
            model.b?.toInternal(),
            model.d?.map { it.toInternal() },
            null,
            model.e?.toInternal()
        )
        val responses = a_2(model.f.generateContentStream(request).catch(b(3, null)), model)
        // Chunks without text become an empty string, so collectors never receive null.
        return responses.map { it.c.value ?: "" }
    }
}
