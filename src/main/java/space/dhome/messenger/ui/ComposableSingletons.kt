/*
 * Holds fixed composable lambdas as single shared instances, used as slot content such as field
 * labels, titles, toolbar icons, button text and image placeholders. Each value is built once when
 * the object is first accessed and captures no state, so every caller gets the same lambda. Text
 * and icon descriptions come from string resources that are resolved each time the lambda
 * composes, so they follow the current locale.
 */
package space.dhome.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import space.dhome.messenger.R

/**
 * Entries with identical bodies are still separate instances, so editing one changes only the
 * screens that reference that exact name.
 */
internal object ComposableSingletons {
	val serverLabel: @Composable () -> Unit = {
		Text(stringResource(R.string.h_server))
	}

	val loginLabel: @Composable () -> Unit = {
		Text(stringResource(R.string.h_login))
	}

	val passwordLabel: @Composable () -> Unit = {
		Text(stringResource(R.string.h_password))
	}

	val appTitle: @Composable () -> Unit = {
		Text(stringResource(R.string.app_name))
	}

	/**
	 * The description string is what accessibility services read for this icon-only action, so it
	 * must stay meaningful without the icon.
	 */
	val searchIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Search, stringResource(R.string.a_search))
	}

	val listRefreshIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, stringResource(R.string.a_refresh))
	}

	val chatsTabText: @Composable () -> Unit = {
		Text(stringResource(R.string.msg_chats))
	}

	val queuesTabText: @Composable () -> Unit = {
		Text(stringResource(R.string.msg_queues))
	}

	val queueBackIcon: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	val queueRefreshIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, stringResource(R.string.a_refresh))
	}

	val searchText: @Composable () -> Unit = {
		Text(stringResource(R.string.a_search))
	}

	val searchBackIcon: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	val searchUserLabel: @Composable () -> Unit = {
		Text(stringResource(R.string.h_search_user))
	}

	val chatBackIcon: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	val chatRefreshIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, stringResource(R.string.a_refresh))
	}

	val messageLabel: @Composable () -> Unit = {
		Text(stringResource(R.string.h_message))
	}

	val productBackIcon: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	// Empty loading and error placeholders for images
	val avatarLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	/**
	 * An empty error slot means a failed load leaves the image area blank, with no message or
	 * retry shown.
	 */
	val avatarError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	val coverLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	val coverError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	val thumbnailLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	val thumbnailError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	val productImageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	val productImageError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	/**
	 * The RowScope receiver means this can only be passed where a Row content slot is expected;
	 * the explicit color overrides the inherited content color, so the text keeps this color
	 * whatever the theme.
	 */
	val logoutText: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.a_logout), color = Color(0xFFF87171))
	}

	/**
	 * A null description marks these icons as decorative, so accessibility services skip them and
	 * the surrounding control must carry its own label.
	 */
	val upIcon: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
	}

	val retryIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, null)
	}

	/**
	 * Also a RowScope content slot, but with no color given, so the text takes the inherited
	 * content color.
	 */
	val disconnectText: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.vpn_disconnect))
	}
}
