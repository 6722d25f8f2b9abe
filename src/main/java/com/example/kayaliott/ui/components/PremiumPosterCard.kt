/*
 * Draws a focusable poster tile for one StreamItem, plus a compact wrapper and a static loading
 * placeholder that use the same aspect ratio rule. Focus is read from one MutableInteractionSource
 * shared by the focusable and clickable modifiers. That flag drives the scale, elevation, halo,
 * border, container color and title style, and fires onFocused once per focus gain. Key releases
 * and clicks go through two closures that share lastClickTime, so a second action within 500 ms
 * becomes a double click whichever path it comes from. The heart button keeps a per-item favorite
 * flag in local state and writes each toggle through FavoritesManager.
 */
package com.example.kayaliott.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.theme.BrowserTheme

import com.example.kayaliott.utils.ImageCacheManager

/**
 * Composant PremiumPosterCard
 * 
 * - Ombre animée (elevation) et halo dégradé au focus
 * - Scale 1.08x au focus
 * - Badge de note, badge de validation OMDB et bouton favori
 * - Simple clic / double clic (clavier D-pad et clic)
 */
@Composable
fun PremiumPosterCard(
    item: StreamItem,
    onClick: () -> Unit,
    onFocused: ((StreamItem) -> Unit)? = null,
    contentType: Int = 1, // 0 = landscape, 1 = portrait
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    isSelected: Boolean = false, // élément sélectionné
    onDoubleClick: (() -> Unit)? = null, // double clic
    onNavigateLeft: (() -> Unit)? = null,
    isFirstInRow: Boolean = false
) {
    val context = LocalContext.current
    // remember without keys keeps this instance for the card's whole time in composition, so the
    // lookup does not run again on every recomposition.
    val favoritesManager = remember { FavoritesManager.getInstance(context) }
    // Kept the same way; this loader is the one passed to the card's AsyncImage.
    val imageLoader = remember { ImageCacheManager.getImageLoader(context) }
    
    // Horodatage du dernier clic (détection du double clic)
    val lastClickTime = remember { mutableStateOf(0L) }
    
    // État focus
    val interactionSource = remember { MutableInteractionSource() }
    // The Card's focusable and clickable modifiers both get this source, so the flag turns true
    // only while the Card itself holds focus, and every focus visual below reads it.
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // État favori
    val isFavorited = remember(item.stream_id) {
        // Keyed on the item: a grid cell reused for another item reads that item's flag. After
        // that it changes only through handleFavoriteClick.
        mutableStateOf(
            when (item.stream_type) {
                "live" -> favoritesManager.isLiveChannelFavorited(item.stream_id)
                "movie" -> favoritesManager.isMovieFavorited(item.stream_id)
                else -> false
            }
        )
    }
    
    // Animation scale au focus (montée plus rapide que la descente)
    val scale by animateFloatAsState(
        targetValue = if (isFocused) BrowserTheme.Animation.focusScale else 1.0f,
        animationSpec = tween(
            durationMillis = if (isFocused) 
                BrowserTheme.Animation.focusInDuration 
            else 
                BrowserTheme.Animation.focusOutDuration
        ),
        label = "scale"
    )
    
    // Animation elevation
    val elevation by animateDpAsState(
        targetValue = if (isFocused) 
            BrowserTheme.Dimens.shadowFocused 
        else 
            BrowserTheme.Dimens.shadowDefault,
        animationSpec = tween(
            durationMillis = 120
        ),
        label = "elevation"
    )
    
    // Couleur or du contour de focus
    val goldenFocusColor = Color(0xFFD4AF37)
    
    // Utiliser poster_url si disponible, sinon icon
    val posterImageUrl = item.poster_url ?: item.stream_icon
    // Null when both poster_url and stream_icon are null; let then skips the route lookup and the
    // image model stays null.
    val imageUrl = posterImageUrl?.let { 
        // Only a non-null raw path reaches getFullImageUrl, and its return value becomes the
        // AsyncImage model.
        RouteConnectionManager.getInstance(context).getFullImageUrl(it)
    }
    
    // Ratio d'aspect :
    // - landscape (0): 16:9
    // - portrait  (1): 2:3
    val aspectRatio = if (contentType == 0) {
        // The ratio is width over height: a 160 dp wide card gets a 90 dp tall image.
        16f / 9f
    } else {
        // Any contentType other than 0 lands here: a 120 dp wide card gets a 180 dp tall image.
        2f / 3f
    }
    
    // Déclencher le focus callback uniquement quand la carte reçoit le focus
    LaunchedEffect(isFocused) {
        // The effect restarts on each change of isFocused, so onFocused runs once per focus gain.
        // It does not run on recompositions while the card stays focused, and it never runs on
        // focus loss.
        if (isFocused) {
            onFocused?.invoke(item)
        }
    }
    
    // Touches d'action : Enter ou DPad Center, traitées au relâchement (KeyUp)
    fun isActionKey(ev: KeyEvent): Boolean =
        ev.key == Key.Enter || ev.key == Key.DirectionCenter
    
    // onKeyDoubleClick : double clic rapide → onDoubleClick, sinon clic simple
    val onKeyDoubleClick = remember(onClick, onDoubleClick) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyUp) {
                // Only KeyUp events are handled; KeyDown and other types return false, leaving the
                // event unconsumed.
                when {
                    // Enter and DirectionCenter are consumed here; every other key returns false.
                    isActionKey(event) -> {
                        // Wall-clock milliseconds; only the difference to the previous action
                        // matters.
                        val currentTime = System.currentTimeMillis()
                        // Example: releases at t = 1000 ms and t = 1300 ms run onClick, then
                        // onDoubleClick, since 300 < 500. With onDoubleClick null, every release
                        // is a plain onClick.
                        if (onDoubleClick != null && currentTime - lastClickTime.value < 500L) {
                            onDoubleClick.invoke() // Deux clics rapides
                        } else {
                            onClick()
                        }
                        // Stored after every action, double ones included, so a third release 200
                        // ms after the second again counts as a double click.
                        lastClickTime.value = currentTime
                        // Returning true marks the key event as consumed.
                        true
                    }
                    event.key == Key.DirectionLeft -> false
                    else -> false
                }
            } else false
        }
    }
    
    // Même logique de double clic pour le clic
    val onCardClick: () -> Unit = remember(onDoubleClick, onClick) {
        {
            // Same 500 ms rule as the key path and the same lastClickTime state, so a key release
            // followed by a click within 500 ms also counts as a double click.
            val currentTime = System.currentTimeMillis()
            
            if (onDoubleClick != null && currentTime - lastClickTime.value < 500L) {
                onDoubleClick.invoke()
            } else {
                onClick()
            }
            // Updated only after the comparison; setting it first would make the difference zero
            // and turn every action into a double click.
            lastClickTime.value = currentTime
        }
    }
    
    // Conteneur avec scale, halo radial au focus et carte
    Box(
        modifier = modifier.scale(scale),
        contentAlignment = Alignment.TopStart
    ) {
        // Halo dégradé (séparé de la carte)
        if (isFocused) {
            // Drawn before the Card, so it sits behind it. matchParentSize plus scale(1.05f) about
            // the centre lets the glow reach 2.5% of the width and height past each edge of the
            // card.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .scale(1.05f) // Légèrement plus grand pour l'effet de halo
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                BrowserTheme.Colors.accent.copy(alpha = 0.6f),
                                Color.Transparent
                            ),
                            radius = 300f
                        ),
                        shape = RoundedCornerShape(BrowserTheme.Dimens.posterRadius)
                    )
            )
        }
        
        // focusRequester sits before focusable, so a caller's requestFocus lands on this card.
        // onKeyEvent sees key events while the card holds focus.
        Card(
            modifier = Modifier
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .focusable(interactionSource = interactionSource)
                .onKeyEvent(onKeyDoubleClick)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onCardClick
                )
                .then(
                    if (isFocused || isSelected) {
                        // isSelected wins over focus for the color: selected cards get the accent
                        // border, and focused but unselected ones get the gold border. Both are 4
                        // dp wide.
                        Modifier.border(
                            width = 4.dp,
                            color = if (isSelected) BrowserTheme.Colors.accent else goldenFocusColor,
                            shape = RoundedCornerShape(BrowserTheme.Dimens.posterRadius)
                        )
                    } else {
                        // Neither focused nor selected: no border is added.
                        Modifier
                    }
                ),
            shape = RoundedCornerShape(BrowserTheme.Dimens.posterRadius),
            colors = CardDefaults.cardColors(
                containerColor = if (isFocused) {
                    // A focused card switches to the higher surface tone, the same color as the
                    // image box background.
                    BrowserTheme.Colors.surfaceHigh
                } else {
                    BrowserTheme.Colors.surface
                }
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = elevation
            )
        ) {
            // The image box sits on top and the title below it, both spanning the card's width.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Image du poster
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(aspectRatio)
                        .background(BrowserTheme.Colors.surfaceHigh)
                ) {
                    // ContentScale.Crop fills the box and cuts whatever overflows the aspect
                    // ratio; the box's surfaceHigh background lies behind the image.
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = item.name,
                        imageLoader = imageLoader,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    
                    // Overlay subtil (gradient léger)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .align(Alignment.BottomCenter)
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        BrowserTheme.Colors.background.copy(alpha = 0.7f)
                                    )
                                )
                            )
                    )
                    
                    // Rating badge (coin supérieur droit)
                    val rating = item.rating
                    // Read into a local val first so the null check smart-casts. "0" and "" are
                    // hidden, while any other string, such as "7.5", is shown unchanged.
                    if (rating != null && rating != "0" && rating.isNotEmpty()) {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(BrowserTheme.Dimens.spacing8),
                            shape = RoundedCornerShape(BrowserTheme.Dimens.buttonRadius),
                            color = BrowserTheme.Colors.surface.copy(alpha = 0.9f)
                        ) {
                            Text(
                                text = rating,
                                modifier = Modifier.padding(
                                    horizontal = BrowserTheme.Dimens.spacing4,
                                    vertical = 2.dp
                                ),
                                style = MaterialTheme.typography.labelSmall,
                                color = BrowserTheme.Colors.onSurface
                            )
                        }
                    }
                    
                    // OMDB Validation Badge (coin supérieur gauche)
                    val shouldShowValidationBadge = item.stream_type == "movie" &&
                        item.omdb_found == true &&
                        item.validation_status == "VALID"
                    
                    // Only movies whose omdb_found is exactly true and whose validation_status is
                    // "VALID" get the check mark; live items never do.
                    if (shouldShowValidationBadge) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = "OMDB Verified",
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(BrowserTheme.Dimens.spacing8)
                                .size(BrowserTheme.Dimens.iconSizeSmall),
                            tint = BrowserTheme.Colors.success
                        )
                    }
                    
                    // Bouton favori (coin inférieur droit)
                    val handleFavoriteClick: () -> Unit = remember(item, favoritesManager) {
                        {
                            // The flag flips first, and the branch below reads the new value: true
                            // means the item was just added, false means it was just removed.
                            isFavorited.value = !isFavorited.value
                            if (isFavorited.value) {
                                // Live channels are stored from the whole item. Movies are stored
                                // from id, name and stream_icon only, so poster_url is not passed.
                                when (item.stream_type) {
                                    "live" -> favoritesManager.addLiveChannel(item)
                                    "movie" -> favoritesManager.addMovie(
                                        item.stream_id,
                                        item.name,
                                        item.stream_icon
                                    )
                                }
                            } else {
                                // For a stream_type other than live or movie, neither when
                                // matches, so only the heart on screen changes and nothing is
                                // stored.
                                when (item.stream_type) {
                                    "live" -> favoritesManager.removeLiveChannel(item.stream_id)
                                    "movie" -> favoritesManager.removeMovie(item.stream_id)
                                }
                            }
                        }
                    }
                    
                    // Last child of the image box, so it is drawn over the image, the bottom
                    // gradient and both badges.
                    IconButton(
                        onClick = handleFavoriteClick,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(BrowserTheme.Dimens.spacing4)
                            .size(32.dp)
                    ) {
                        // Reading the state here recomposes the icon each time the flag flips.
                        val favoriteState = isFavorited.value
                        // contentDescription is null, so the heart has no spoken label.
                        Icon(
                            imageVector = if (favoriteState) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = null,
                            tint = if (favoriteState) BrowserTheme.Colors.accent else BrowserTheme.Colors.onSurfaceSecondary
                        )
                    }
                }
                
                // Nom du contenu
                Text(
                    text = item.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = BrowserTheme.Dimens.spacing8,
                            vertical = BrowserTheme.Dimens.spacing8
                        ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isFocused) BrowserTheme.Colors.onSurface else BrowserTheme.Colors.onSurfaceSecondary,
                    fontWeight = if (isFocused) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Version compacte du poster card (pour grilles dense)
 */
@Composable
fun PremiumPosterCardCompact(
    item: StreamItem,
    onClick: () -> Unit,
    contentType: Int = 1,
    modifier: Modifier = Modifier
) {
    // Passes no focusRequester and no onDoubleClick, and isSelected stays false, so every key
    // release or click runs onClick.
    PremiumPosterCard(
        item = item,
        onClick = onClick,
        contentType = contentType,
        onFocused = null, // Pas de callback de focus
        modifier = modifier
    )
}

/**
 * Placeholder shimmer du poster card
 */
@Composable
fun PremiumPosterCardShimmer(
    contentType: Int = 1,
    modifier: Modifier = Modifier
) {
    // Same ratio rule as the full card: 0 gives 16:9, and any other value gives 2:3.
    val aspectRatio = if (contentType == 0) 16f / 9f else 2f / 3f
    
    // Has a fixed default shadow through Modifier.shadow and no focus, click or key handling, so
    // nothing here takes input.
    Card(
        modifier = modifier
            .shadow(
                elevation = BrowserTheme.Dimens.shadowDefault,
                shape = RoundedCornerShape(BrowserTheme.Dimens.posterRadius)
            ),
        shape = RoundedCornerShape(BrowserTheme.Dimens.posterRadius),
        colors = CardDefaults.cardColors(
            containerColor = BrowserTheme.Colors.surface
        )
    ) {
        // The image box gradient is static, since nothing in this function animates it. The text
        // bar's padding comes before its background, so the bar is drawn inside the spacing8 inset
        // and ends up shorter than 40 dp by twice that spacing.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Shimmer placeholder for image
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio)
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                BrowserTheme.Colors.surfaceHigh,
                                BrowserTheme.Colors.surface,
                                BrowserTheme.Colors.surfaceHigh
                            )
                        )
                    )
            )
            
            // Shimmer placeholder for text
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .padding(BrowserTheme.Dimens.spacing8)
                    .background(
                        color = BrowserTheme.Colors.surfaceHigh,
                        shape = RoundedCornerShape(BrowserTheme.Dimens.buttonRadius)
                    )
            )
        }
    }
}
