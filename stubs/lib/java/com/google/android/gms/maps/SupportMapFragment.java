// Stand-in for Google Maps (runs only inside Google Play services): SupportMapFragment, a plain
// Fragment whose getMapAsync hands over a GoogleMap and whose view, a map-coloured area without
// tiles, shows that map's markers as dots with text labels and its polylines as plain lines.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapArea(inflater.getContext(), map);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
    }

    /** The callback gets this fragment's map on the main thread once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) deliver(callback);
        else pending.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * The map's view: north up, the camera target in the middle, 256 dp for the world's width at
     * zoom 0 and twice that each zoom level up (bearing and tilt are not shown). Each visible marker
     * is a dot with a TextView beside it (its title, else its latitude,longitude to 5 places), on its
     * right, or on its left where the view's right edge would cut it; a label that would cover an
     * earlier marker's label goes just below that one, so each stays readable;
     * it lays itself out again whenever the map changes.
     */
    static final class MapArea extends ViewGroup {
        private final GoogleMap map;
        private final List<TextView> labels = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        MapArea(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            density = context.getResources().getDisplayMetrics().density;
            setBackgroundColor(0xFFE5E3DF);
            setWillNotDraw(false);
            map.setOnChange(this::update);
            update();
        }

        /** Gives each marker a label with its current text, then lays out and draws again. */
        private void update() {
            List<Marker> markers = map.getMarkers();
            while (labels.size() < markers.size()) {
                TextView label = new TextView(getContext());
                label.setTextSize(12);
                label.setTextColor(0xFF000000);
                labels.add(label);
                addView(label);
            }
            for (int i = 0; i < markers.size(); i++) {
                Marker m = markers.get(i);
                labels.get(i).setText(!TextUtils.isEmpty(m.getTitle()) ? m.getTitle() : String.format(Locale.US,
                        "%.5f,%.5f", m.getPosition().latitude, m.getPosition().longitude));
                labels.get(i).setVisibility(m.isVisible() ? VISIBLE : GONE);
            }
            requestLayout();
            invalidate();
        }

        /** Where the point shows in this view, as {x, y} in pixels. */
        private float[] place(LatLng point) {
            CameraPosition camera = map.getCameraPosition();
            double perDegree = 256 * Math.pow(2, camera.zoom) / 360 * density;
            return new float[]{
                    getWidth() / 2f + (float) ((point.longitude - camera.target.longitude) * perDegree),
                    getHeight() / 2f - (float) ((point.latitude - camera.target.latitude) * perDegree
                            / Math.cos(Math.toRadians(camera.target.latitude)))};
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
            for (TextView label : labels) label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            List<Rect> placed = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                TextView label = labels.get(i);
                float[] at = place(map.getMarkers().get(i).getPosition());
                int x = Math.round(at[0] + 8 * density), y = Math.round(at[1] - label.getMeasuredHeight() / 2f);
                if (x + label.getMeasuredWidth() > getWidth()) x = Math.round(at[0] - 8 * density) - label.getMeasuredWidth();
                Rect box = new Rect(x, y, x + label.getMeasuredWidth(), y + label.getMeasuredHeight());
                for (int j = 0; j < placed.size(); j++) {
                    if (Rect.intersects(box, placed.get(j))) {
                        box.offsetTo(x, placed.get(j).bottom);
                        j = -1;
                    }
                }
                if (label.getVisibility() != GONE) placed.add(box);
                label.layout(box.left, box.top, box.right, box.bottom);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Polyline line : map.getPolylines()) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                for (int i = 1; i < line.getPoints().size(); i++) {
                    float[] a = place(line.getPoints().get(i - 1)), b = place(line.getPoints().get(i));
                    canvas.drawLine(a[0], a[1], b[0], b[1], paint);
                }
            }
            paint.setColor(0xFFC62828);
            for (Marker m : map.getMarkers()) {
                if (!m.isVisible()) continue;
                float[] at = place(m.getPosition());
                canvas.drawCircle(at[0], at[1], 5 * density, paint);
            }
        }
    }
}
