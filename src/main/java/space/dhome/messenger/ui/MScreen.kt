/*
 * Names the screens the messenger UI can show, as one closed set of cases.
 */
package space.dhome.messenger.ui

import space.dhome.messenger.data.ChatSummary

sealed interface MScreen {
    data object List : MScreen
    data object Search : MScreen
    data class Queue(val queue: ChatSummary) : MScreen
    /**
     * Chat id and address may each be null.
     */
    data class Chat(
        val chatId: String?,
        val address: String?,
        val title: String,
        val avatarLogin: String,
    ) : MScreen
}
