/*
 * Shows a shared location as a bubble: a static map image with a loading wheel, an overlaid
 * timestamp, an optional forward button, and venue/address text below it. bindMessage saves the
 * location, message ID and forward source, builds a static-map URL at the cell's pixel size and
 * loads it through the app's image loader into a target that shows the wheel while loading. When
 * there is venue or address text, the timestamp moves from the map overlay to a second timestamp
 * beside the text. Clicks on the map open MapActivity and clicks on the forward button start a
 * forward; each checks the saved Optionals first.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.ChatMapNavigator;
import com.ralvera.DimensionValue;
import com.ralvera.GeoLocation2;
import com.ralvera.ProgressImageTarget;
import com.squareup.picasso.RequestCreator;
import com.ralvera.StringUtils2;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.chat.MapActivity;
import com.ralvera.android.ui.chat.view.TextAndDateLayout;
import com.ralvera.android.ui.chats.ForwardCommand;
import com.ralvera.client.chat.ChatMessage;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageGeolocView<ID, ChatMessageType extends ChatMessage<ID>> extends ChatMessageForwardableView {

    private static final Logger log = LoggerFactory.getLogger(ChatMessageGeolocView.class);
    private static final DimensionValue smallMarginBottom = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue smallMarginTop = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue smallMarginEnd = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue smallMarginStart = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue stampMargin = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue wheelBarWidth = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue wheelRadius = DimensionValue.of(70, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue venuePadding = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);
    /**
     * Read once when the class loads, from the application singleton, so that instance must exist
     * before any of these cells is created.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
    /**
     * One size serves as the map image's width and height, the container width and the size asked
     * of the map service, so the image fills the view without rescaling.
     */
    private static final DimensionValue mapSize = DimensionValue.of(280, TypedValue.COMPLEX_UNIT_DIP);
    private final TextView venueNameView;
    private final TextView dateView;
    private final TextAndDateLayout textAndDateLayout;
    private final ChatMapNavigator mapNavigator;
    /**
     * Set from the last bind; it stays absent before the first bind so map clicks do nothing.
     */
    private Optional<GeoLocation2> location = Optional.absent();
    private final ProgressImageTarget<ProgressWheel> wheelTarget;
    /**
     * messageId and forwardSource are needed together for forwarding and stay absent until a bind
     * supplies them.
     */
    private Optional<ID> messageId = Optional.absent();
    private Optional<AccountId> forwardSource = Optional.absent();

    public ChatMessageGeolocView(Context context, boolean outgoing, boolean canForward) {
        this(context, outgoing, null, canForward);
    }

    public ChatMessageGeolocView(Context context, boolean outgoing, ViewGroup content, boolean canForward) {
        super(context, outgoing);
        this.mapNavigator = new ChatMapNavigator(context);

        final int mapSize = ChatMessageGeolocView.mapSize.toPixels(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapSize, mapSize);
        params.gravity = Gravity.CENTER;

        ImageView imageView = new ImageView(context);
        // CENTER scaling draws the image at its own size, which matches the view because it is
        // requested at the same pixel size.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens the full map only once a location is bound, passing the outgoing flag and
                // the optional forward source along.
                if (location.isPresent()) {
                    mapNavigator.context.startActivity(MapActivity.newIntent(mapNavigator.intentFactory.context, location.get(),
                            ChatMessageGeolocView.this.outgoing, forwardSource));
                }
            }
        });

        // The inherited timestamp is styled to float over the map's bottom-right corner with its
        // own background.
        setupTimeStampView(timestamp);

        TextView venueNameView = new TextView(context);
        venueNameView.setId(R.id.chat_message_venue_name);

        final int paddingPx = venuePadding.toPixels(context);
        venueNameView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        this.venueNameView = venueNameView;

        // A second timestamp shown beside the venue text; bindMessage makes sure only one of the
        // two timestamps is visible at once.
        this.dateView = createTimestamp(context);
        TextAndDateLayout textAndDateLayout = TextAndDateLayout.pairWithDate(this.venueNameView, this.dateView);
        ViewGroup.LayoutParams venueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textAndDateLayout.setLayoutParams(venueParams);
        this.textAndDateLayout = textAndDateLayout;

        final int wheelRadius = ChatMessageGeolocView.wheelRadius.toPixels(context);

        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ProgressWheel wheel = new ProgressWheel(context);
        wheel.setLayoutParams(centerParams);
        wheel.setBackgroundResource(R.drawable.view_circle_progressbar_background);
        wheel.setBarColor(context.getResources().getColor(android.R.color.white));
        wheel.setBarWidth(wheelBarWidth.toPixels(context));
        wheel.setCircleRadius(wheelRadius);

        // The target shows the wheel while the map loads and puts the result into the image view.
        this.wheelTarget = new LoadingWheelTarget(imageView, wheel);

        LinearLayout mapContainer = new LinearLayout(context);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ChatMessageGeolocView.mapSize.toPixels(context), LayoutParams.WRAP_CONTENT);
        mapContainer.setLayoutParams(containerParams);
        mapContainer.setOrientation(LinearLayout.VERTICAL);
        // Overlay children are added in order, so the forward button, when present, is drawn above
        // the map, wheel and timestamp.
        if (canForward) {
            ImageView forwardButton = ChatMessageForwardableView.createForwardButton(context, new ForwardClickListener());
            mapContainer.addView(createOverlayFrame(context, imageView, wheel, timestamp, forwardButton));
        }
        else {
            mapContainer.addView(createOverlayFrame(context, imageView, wheel, timestamp));
        }
        // The venue/date row goes below the map, inside a container as wide as the map.
        mapContainer.addView(textAndDateLayout);

        if (content == null) {
            bubble.addView(mapContainer);
        }
        else {
            content.addView(mapContainer);
            bubble.addView(content);
        }
    }

    /**
     * Children are added in argument order, which is also their drawing order in the frame.
     */
    private static FrameLayout createOverlayFrame(Context context, View... views) {
        FrameLayout frame = new FrameLayout(context);
        for (View view : views) {
            frame.addView(view);
        }
        return frame;
    }

    private static void setupTimeStampView(TextView timestamp) {
        setupTimeStampViewFramePosition(timestamp);

        final Context context = timestamp.getContext();
        timestamp.setTextColor(context.getResources().getColor(R.color.wiper_background));
        timestamp.setBackgroundResource(R.drawable.background_attachment_stamp);
    }

    /**
     * The stamp sits 4dip in from the right and bottom edges, with 3dip side and 1dip vertical
     * padding around its text.
     */
    private static void setupTimeStampViewFramePosition(TextView timestamp) {
        final Context context = timestamp.getContext();

        final int stampMargin = ChatMessageGeolocView.stampMargin.toPixels(context);
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateParams.gravity = Gravity.BOTTOM | Gravity.RIGHT ;
        dateParams.setMargins(stampMargin, 0, stampMargin, stampMargin);
        timestamp.setLayoutParams(dateParams);
        timestamp.setPadding(
            smallMarginStart.toPixels(context),
            smallMarginTop.toPixels(context),
            smallMarginEnd.toPixels(context),
            smallMarginBottom.toPixels(context)
        );
    }

    /**
     * Precondition: loc must be non-null, because its fields are read directly below; source and
     * the message ID may be null and become absent.
     */
    public final void bindMessage(ChatMessageType message, AccountId source, GeoLocation2 loc) {
        super.bindMessage(message);

        forwardSource = Optional.fromNullable(source);
        messageId = Optional.fromNullable(message.getID());

        // Save as member for further reuse on click
        Optional<GeoLocation2> newLocation = Optional.fromNullable(loc);
        // ObjectUtils.notEqual treats two nulls as equal and compares values otherwise, so the
        // field is replaced only when the location actually changed.
        if (ObjectUtils.notEqual(this.location.orNull(), newLocation.orNull())) {
            this.location = newLocation;
        }

        // The same pixel size goes into the URL and into resize, so if it comes to 560 pixels the
        // URL asks for size=560x560 and the result is resized to 560 by 560.
        final int size = ChatMessageGeolocView.mapSize.toPixels(getContext());

        final String uri;
        {
            // The same "lat,lon" pair is used as the map centre and as the marker, so the marker
            // is always in the middle of the image.
            final String latlon = loc.lat + "," + loc.lon;
            uri = "http://maps.google.com/maps/api/staticmap?center=" + latlon + '&'
                    + "markers=" + latlon + '&'
                    + "zoom=18&size=" + size + 'x' + size + '&'
                    + "sensor=false";
        }

        final String venueName = loc.description;
        final String address = loc.text;

        final Spanned text;
        // Three cases: no venue and no address leaves no text; an address alone is shown plain; a
        // venue gives a bold venue line, a line break, then the address.
        if (venueName == null && address == null) {
            text = null;
        }
        else if (venueName == null) {
            // Names are escaped before Html.fromHtml, so markup in the data is shown as text;
            // fromHtml turns the entities back into the original characters.
            String escaped = StringUtils2.escapeHtml(address);
            text = Html.fromHtml(escaped);
        }
        else {
            String escaped = StringUtils2.escapeHtml(address);
            String escapedVenueName = StringUtils2.escapeHtml(venueName);
            text = Html.fromHtml("<b>" + escapedVenueName + "</b><br/>" + escaped);
        }

        // Exactly one timestamp is visible: the one beside the text when there is text, else the
        // one overlaid on the map.
        ViewUtils.setVisibleOrGone(this.textAndDateLayout, text != null);
        ViewUtils.setVisibleOrGone(this.timestamp, text == null);

        venueNameView.setText(text);
        bindTimestamp(dateView, message);
        log.debug("Loading map from: {}", uri);

        // The map is resized to the square cell size and centred inside it; if the load fails, the
        // placeholder drawable is shown.
        final RequestCreator newRequest = imageLoader.load(uri).resize(size, size);
        newRequest.centerInside();
        newRequest.error(R.drawable.ic_location_placeholder);
        newRequest.into(this.wheelTarget);
    }

    /**
     * Adds one step to the base target: the view held in targetRef is shown while loading and set
     * to GONE otherwise.
     */
    static final class LoadingWheelTarget extends ProgressImageTarget<ProgressWheel> {

        public LoadingWheelTarget(ImageView imageView, ProgressWheel progressView) {
            super(imageView, progressView);
        }

        @Override
        public final void setProgressVisible(boolean loading) {
            super.setProgressVisible(loading);
            ViewUtils.setVisibleOrGone(this.targetRef.get(), loading);
        }
    }

    /**
     * Forwards only when both a message ID and a source were bound; otherwise the tap does
     * nothing.
     */
    final class ForwardClickListener implements View.OnClickListener {

        @Override public final void onClick(View view) {
            if (messageId.isPresent() && forwardSource.isPresent()) {
                mapNavigator.navigateToForward(ForwardCommand.forGeolocation(forwardSource.get(), messageId.get()));
            }
        }

    }
}
