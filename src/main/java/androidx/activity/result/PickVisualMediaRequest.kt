package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.DefaultTab
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.MediaCapabilities
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType
import androidx.annotation.IntRange
import androidx.annotation.RequiresApi

/**
 * Creates a [PickVisualMediaRequest] that can be passed to the [PickMultipleVisualMedia] contract.
 *
 * Usage:
 * ```
 * pickMultipleMedia = registerForActivityResult(PickMultipleVisualMedia()) {...}
 * ```
 *
 * `PickVisualMediaRequest()` creates a request with a media type of [PickVisualMedia.ImageAndVideo].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.ImageOnly)` creates a request with a
 * media type of [PickVisualMedia.ImageOnly].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.VideoOnly)` creates a request with a
 * media type of [PickVisualMedia.VideoOnly].
 *
 * @param mediaType The media type for this request.
 */
@Deprecated(
    level = DeprecationLevel.HIDDEN,
    message = "Superseded by PickVisualMediaRequest that takes an optional maxItems"
)
/**
 * Hidden deprecation removes this overload from source resolution but keeps it in the binary, so
 * code already compiled against it still links. If it stayed visible, a call such as
 * PickVisualMediaRequest() would match several all-default overloads and fail as ambiguous.
 */
public fun PickVisualMediaRequest(
    mediaType: VisualMediaType = ImageAndVideo,
): PickVisualMediaRequest = PickVisualMediaRequest.Builder().apply {
    // Only the media type is set, so every other field keeps the value the Builder starts with.
    setMediaType(mediaType)
}.build()

/**
 * Creates a [PickVisualMediaRequest] that can be passed to the [PickMultipleVisualMedia] contract.
 *
 * Usage:
 * ```
 * pickMultipleMedia = registerForActivityResult(PickMultipleVisualMedia()) {...}
 * ```
 *
 * `PickVisualMediaRequest()` creates a request with a media type of [PickVisualMedia.ImageAndVideo].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.ImageOnly)` creates a request with a
 * media type of [PickVisualMedia.ImageOnly].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.VideoOnly)` creates a request with a
 * media type of [PickVisualMedia.VideoOnly].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.ImageAndVideo, maxItems = 5)` creates a
 * request with a media type of [PickVisualMedia.ImageAndVideo] and a
 * maximum item selection limit of 5. The lowest allowed value of `maxItems` is `2`.
 *
 * @param mediaType The media type for this request.
 * @param maxItems The maximum number of items a user can select.
 */
@Deprecated(
    level = DeprecationLevel.HIDDEN,
    message = "Superseded by PickVisualMediaRequest that take optional isOrderedSelection and defaultTab"
)
/**
 * Hidden for the same reason as the single-argument overload. Its parameters are a prefix of the
 * newer all-default overload, so both would match the same calls.
 */
public fun PickVisualMediaRequest(
    mediaType: VisualMediaType = ImageAndVideo,
    @IntRange(from = 2) maxItems: Int = PickMultipleVisualMedia.getMaxItems(),
): PickVisualMediaRequest = PickVisualMediaRequest.Builder().apply {
    setMediaType(mediaType)
    // @IntRange is checked by lint only, so a value below 2 reaches setMaxItems unchanged. The
    // default comes from PickMultipleVisualMedia.getMaxItems() and is read on every call.
    setMaxItems(maxItems)
}.build()

/**
 * Creates a [PickVisualMediaRequest] that can be passed to the [PickVisualMedia] or the
 * [PickMultipleVisualMedia] contract.
 * The default tab is the Photos tab.
 *
 * Usage:
 * ```
 * pickSingleMedia = registerForActivityResult(PickVisualMedia()) {...}
 * ```
 *
 * `PickVisualMediaRequest()` creates a request with a media type of [PickVisualMedia.ImageAndVideo].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.ImageOnly)` creates a request with a
 * media type of [PickVisualMedia.ImageOnly].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.VideoOnly)` creates a request with a
 * media type of [PickVisualMedia.VideoOnly].
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.ImageAndVideo, maxItems = 5)` creates a
 * request with a media type of [PickVisualMedia.ImageAndVideo] and a
 * maximum item selection limit of 5. The lowest allowed value of `maxItems` is `2`.
 *
 * `PickVisualMediaRequest(mediaType = PickVisualMedia.ImageAndVideo, maxItems = 5, isOrderedSelection = true)` creates a
 * request with a media type of [PickVisualMedia.ImageAndVideo], a
 * maximum item selection limit of 5 and an ordered selection.
 *
 * @param mediaType The media type for this request.
 * @param isOrderedSelection The ordering selection of items for this request.
 * @param defaultTab The default tab to open the picker on for this request.
 * @param maxItems The maximum number of items a user can select.
 */
public fun PickVisualMediaRequest(
    mediaType: VisualMediaType = ImageAndVideo,
    @IntRange(from = 2) maxItems: Int = PickMultipleVisualMedia.getMaxItems(),
    isOrderedSelection: Boolean = false,
    defaultTab: DefaultTab = DefaultTab.PhotosTab
): PickVisualMediaRequest = PickVisualMediaRequest.Builder().apply {
    // This is the one visible overload with no required parameter, so PickVisualMediaRequest() and
    // calls naming only mediaType, maxItems, isOrderedSelection or defaultTab resolve here.
    setMediaType(mediaType)
    // maxItems is always set, even when the request goes to the single-item PickVisualMedia
    // contract.
    setMaxItems(maxItems)
    setOrderedSelection(isOrderedSelection)
    setDefaultTab(defaultTab)
}.build()

/**
 * Creates a [PickVisualMediaRequest] that can be passed to the [PickVisualMedia] or the
 * [PickMultipleVisualMedia] contract.
 *
 * The default tab is the Photos tab.
 *
 * Usage:
 *
 * ```
 * pickSingleMedia = registerForActivityResult(PickVisualMedia()) {...}
 * ```
 *
 * `PickVisualMediaRequest(accentColor = 1234567)` creates a request with a media type of
 * [PickVisualMedia.ImageAndVideo] and the given accent color.
 *
 * `PickVisualMediaRequest(accentColor = 1234567, mediaType = PickVisualMedia.ImageAndVideo, maxItems = 5)`
 * creates a request with a media type of [PickVisualMedia.ImageAndVideo] and a
 * maximum item selection limit of 5. The lowest allowed value of `maxItems` is `2`. The default
 * selection ordering is unordered and the default tab to open the picker on is the photos tab.
 *
 * @param mediaType The media type for this request.
 * @param isOrderedSelection The ordering selection of items for this request.
 * @param defaultTab The default tab to open the picker on for this request.
 * @param maxItems The maximum number of items a user can select.
 * @param accentColor The accent color to apply to UI components (buttons, highlights) within the picker.
 */
public fun PickVisualMediaRequest(
    accentColor: Long,
    mediaType: VisualMediaType = ImageAndVideo,
    @IntRange(from = 2) maxItems: Int = PickMultipleVisualMedia.getMaxItems(),
    isOrderedSelection: Boolean = false,
    defaultTab: DefaultTab = DefaultTab.PhotosTab,
): PickVisualMediaRequest = PickVisualMediaRequest.Builder().apply {
    // The required leading accentColor separates this overload from the all-default one. An
    // integer literal such as 1234567 is typed as Long here because the parameter expects Long.
    setMediaType(mediaType)
    setMaxItems(maxItems)
    setOrderedSelection(isOrderedSelection)
    setDefaultTab(defaultTab)
    // The color is forwarded as given, and nothing here checks its range or format.
    setAccentColor(accentColor)
}.build()

/**
 * Creates a [PickVisualMediaRequest] that can be passed to the [PickVisualMedia] or the
 * [PickMultipleVisualMedia] contract.
 * The default tab is the Photos tab.
 *
 * Usage:
 * ```
 * pickTranscodedMedia = registerForActivityResult(PickVisualMedia()) {...}
 * ```
 *
 * `PickVisualMediaRequest(capabilities = MediaCapabilities.Builder().build())` creates a
 * request with a media type of [PickVisualMedia.ImageAndVideo] and the given capabilities.
 *
 * `PickVisualMediaRequest(capabilities = MediaCapabilities.Builder().build(), maxItems = 5)`
 * creates a request with a media type of [PickVisualMedia.ImageAndVideo], the given capabilities
 * and a maximum item selection limit of 5.
 * The lowest allowed value of `maxItems` is `2`.
 *
 * `PickVisualMediaRequest(capabilities = MediaCapabilities.Builder().build(), maxItems = 5, isOrderedSelection = true)` creates a
 * request with a media type of [PickVisualMedia.ImageAndVideo], the given capabilities,
 * a maximum item selection limit of 5 and an ordered selection.
 *
 * @param capabilities The MediaCapabilities used to signal system media transcoding support to
 *                     a provider.
 * @param isOrderedSelection The ordering selection of items for this request.
 * @param defaultTab The default tab to open the picker on for this request.
 * @param maxItems The maximum number of items a user can select.
 */

@RequiresApi(33)
public fun PickVisualMediaRequest(
    capabilities: MediaCapabilities?,
    mediaType: VisualMediaType = ImageAndVideo,
    @IntRange(from = 2) maxItems: Int = PickMultipleVisualMedia.getMaxItems(),
    isOrderedSelection: Boolean = false,
    defaultTab: DefaultTab = DefaultTab.PhotosTab
): PickVisualMediaRequest = PickVisualMediaRequest.Builder().apply {
    // Callers must guard this overload with an API level 33 check. @RequiresApi only makes lint
    // enforce that check.
    setMediaType(mediaType)
    setMaxItems(maxItems)
    setOrderedSelection(isOrderedSelection)
    setDefaultTab(defaultTab)
    // A null capabilities value is forwarded unchanged rather than skipped.
    setMediaCapabilitiesForTranscoding(capabilities)
}.build()

/**
 * Creates a [PickVisualMediaRequest] that can be passed to the [PickVisualMedia] or the
 * [PickMultipleVisualMedia] contract.
 * The default tab is the Photos tab.
 *
 * Usage:
 * ```
 * pickTranscodedMedia = registerForActivityResult(PickVisualMedia()) {...}
 * ```
 *
 * `PickVisualMediaRequest(
 *   capabilities = MediaCapabilities.Builder().build(),
 *   accentColor = 1234567,
 *   maxItems = 5
 * )` creates a request with a media type of [PickVisualMedia.ImageAndVideo], the given
 * capabilities, a maximum item selection limit of 5 and the accent color
 * of the UI components in the picker. The lowest allowed value of `maxItems` is `2`.
 * The default selection ordering is unordered and the default tab to open the picker on is
 * the photos tab.
 * `PickVisualMediaRequest(
 *   capabilities = MediaCapabilities.Builder().build(),
 *   accentColor = 1234567,
 *   maxItems = 5,
 *   isOrderedSelection = true,
 * )` creates a request with a media type of [PickVisualMedia.ImageAndVideo], the given
 * capabilities, a maximum item selection limit of 5, an ordered selection and the accent color
 * for UI components.
 *
 * @param capabilities The MediaCapabilities used to signal system media transcoding support to
 *                     a provider.
 * @param maxItems The maximum number of items a user can select.
 * @param isOrderedSelection The ordering selection of items for this request.
 * @param defaultTab The default tab to open the picker on for this request.
 * @param accentColor The accent color to apply to UI components (buttons, highlights) within the
 * picker.
 */
@RequiresApi(33)
public fun PickVisualMediaRequest(
    capabilities: MediaCapabilities?,
    accentColor: Long,
    mediaType: VisualMediaType = ImageAndVideo,
    @IntRange(from = 2) maxItems: Int = PickMultipleVisualMedia.getMaxItems(),
    isOrderedSelection: Boolean = false,
    defaultTab: DefaultTab = DefaultTab.PhotosTab
): PickVisualMediaRequest = PickVisualMediaRequest.Builder().apply {
    // Both capabilities and accentColor are required here. Passing capabilities alone picks the
    // overload without a color, and passing accentColor alone picks the one that does not need API
    // 33.
    setMediaType(mediaType)
    setMaxItems(maxItems)
    setOrderedSelection(isOrderedSelection)
    setDefaultTab(defaultTab)
    setAccentColor(accentColor)
    setMediaCapabilitiesForTranscoding(capabilities)
}.build()
