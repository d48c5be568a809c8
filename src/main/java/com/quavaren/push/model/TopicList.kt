package com.quavaren.push.model

/**
 * The server's topic list, readable as the list of its topics (empty when the server sent none).
 */
class TopicList(val topics: List<Topic>?) : List<Topic> by topics.orEmpty() {

    fun hasTopics(): Boolean = topics != null
}
