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
internal object `ComposableSingletons$AppKt` {
	val `lambda$641311799`: @Composable () -> Unit = {
		Text(stringResource(R.string.h_server))
	}

	val `lambda$_69002080`: @Composable () -> Unit = {
		Text(stringResource(R.string.h_login))
	}

	val `lambda$1808266815`: @Composable () -> Unit = {
		Text(stringResource(R.string.h_password))
	}

	val `lambda$_705779687`: @Composable () -> Unit = {
		Text(stringResource(R.string.app_name))
	}

	/**
	 * The description string is what accessibility services read for this icon-only action, so it
	 * must stay meaningful without the icon.
	 */
	val `lambda$1144374315`: @Composable () -> Unit = {
		Icon(Icons.Filled.Search, stringResource(R.string.a_search))
	}

	val `lambda$_988908318`: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, stringResource(R.string.a_refresh))
	}

	val `lambda$_492032076`: @Composable () -> Unit = {
		Text(stringResource(R.string.msg_chats))
	}

	val `lambda$_1559615075`: @Composable () -> Unit = {
		Text(stringResource(R.string.msg_queues))
	}

	val `lambda$_157085530`: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	val `lambda$_1479617099`: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, stringResource(R.string.a_refresh))
	}

	val `lambda$_2001359371`: @Composable () -> Unit = {
		Text(stringResource(R.string.a_search))
	}

	val `lambda$226761428`: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	val `lambda$284150294`: @Composable () -> Unit = {
		Text(stringResource(R.string.h_search_user))
	}

	val `lambda$248006467`: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	val `lambda$_1100903086`: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, stringResource(R.string.a_refresh))
	}

	val `lambda$_90923064`: @Composable () -> Unit = {
		Text(stringResource(R.string.h_message))
	}

	val `lambda$1569158349`: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a_back))
	}

	// Empty loading and error placeholders for images
	val `lambda$_2130636856`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	/**
	 * An empty error slot means a failed load leaves the image area blank, with no message or
	 * retry shown.
	 */
	val `lambda$1240747346`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	val `lambda$_1225272463`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	val `lambda$_666332165`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	val `lambda$_177408011`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	val `lambda$2096088575`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	val `lambda$_1071097660`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
	}

	val `lambda$_923817606`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
	}

	/**
	 * The RowScope receiver means this can only be passed where a Row content slot is expected;
	 * the explicit color overrides the inherited content color, so the text keeps this color
	 * whatever the theme.
	 */
	val `lambda$_1732264968`: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.a_logout), color = Color(0xFFF87171))
	}

	/**
	 * A null description marks these icons as decorative, so accessibility services skip them and
	 * the surrounding control must carry its own label.
	 */
	val `lambda$_1683267400`: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
	}

	val `lambda$230056881`: @Composable () -> Unit = {
		Icon(Icons.Filled.Refresh, null)
	}

	/**
	 * Also a RowScope content slot, but with no color given, so the text takes the inherited
	 * content color.
	 */
	val `lambda$_545378063`: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.vpn_disconnect))
	}
}
