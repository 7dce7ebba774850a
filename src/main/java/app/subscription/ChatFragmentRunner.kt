package app.subscription

/** The exam questions fragment under the name the listeners give it. */
typealias ChatFragmentRunner = ExamModeFragment
