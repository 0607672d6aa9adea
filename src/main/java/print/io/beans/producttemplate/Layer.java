/*
 * Models one rectangular region of a product template (an image, design or text layer) with corner
 * coordinates, a stacking order, text styling and an optional image container. A layer is built
 * from JSON, a Parcel, a LayerResponse or bare coordinates, and is written back by toJson and
 * writeToParcel, whose field order must match the Parcel constructor. Image layers load a stored
 * photo file through ImageLoader and compute a matrix that makes the photo cover the layer. They
 * then draw a preview scaled by a global factor into the container's bitmap. One static listener,
 * shared by every layer, is told when populateLayerWithImage succeeds and when removeImage runs.
 */
package print.io.beans.producttemplate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.Constants;
import print.io.beans.GenericPhoto;
import print.io.view.CustomizeProductView;

import unnamed.AppLog;
import unnamed.BitmapLoadCallback;
import unnamed.RecyclableBitmapDrawable;
import unnamed.ImageLoader;
import unnamed.ImageStorage;
import unnamed.OnCompleteListener;

/**
 * Cloning copies the container through copyFrom, but strings, the font and the EditText reference
 * stay shared between the copy and the original.
 */
public class Layer implements Parcelable, Cloneable {
	/**
	 * Horizontal text alignment, matched case-insensitively from the JSON "FontHAlignment" value
	 * and written back by its enum name.
	 */
	@SuppressLint("RtlHardcoded")
	public enum FontHAlignment {
		
		LEFT,
		
		CENTER,
		
		RIGHT

	}
	
	/**
	 * Vertical text alignment, read and written like the horizontal one but under the
	 * "FontVAlignment" key.
	 */
	public enum FontVAlignment {
		TOP,
		MIDDLE,
		BOTTOM

	}
	
	/**
	 * The JSON "Type" value is matched case-insensitively against these names, and the match also
	 * picks the default for includeInPrint.
	 */
	public enum LayerType {
		IMAGE,
		DESIGN,
		TEXT

	}
	
	public interface OnLayersModifiedListener {
		void onLayersModified();
	}

    /**
     * Rebuilds a layer through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<Layer> CREATOR = new Parcelable.Creator<Layer>() {
		@Override
		public Layer createFromParcel(final Parcel in) {
			return new Layer(in);
		}

		@Override
		public Layer[] newArray(final int size) {
			return new Layer[size];
		}
	};
	
	/**
	 * Held statically, so one listener serves all layers; each call to setOnLayersModifiedListener
	 * replaces the previous one, and null turns notification off.
	 */
	private static OnLayersModifiedListener onLayersModifiedListener;
	
	/**
	 * Orders layers by ascending zIndex; since Collections.sort is stable, layers with equal
	 * zIndex keep their relative order.
	 */
	private static Comparator<Layer> Z_INDEX_COMPARATOR = new Comparator<Layer>() {
		@Override
		public int compare(final Layer layer1, final Layer layer2) {
			return (layer1.zIndex - layer2.zIndex);
		}
	};
	
	private String backgroundImageUrl;
	private Font font;
	private FontHAlignment fontHAlignment;
	private FontVAlignment fontVAlignment;
	private int fontSize;
	private String text;
	private String defaultText;
	private String color;
	/**
	 * Corners of the layer rectangle; getWidth and getHeight return x2 - x1 and y2 - y1, and the
	 * image code only draws when both are above zero.
	 */
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private int zIndex;
	private LayerType type;
	private String id;
	private String overlayImageUrl;
	/**
	 * Defaults to true for image and text layers and false for design layers when JSON omits it;
	 * an unrecognised type leaves it false.
	 */
	private boolean includeInPrint;
	/**
	 * Holds the photo data, placement matrix, preview bitmap and sampling index of the layer's
	 * image; null means the layer has no image.
	 */
	private LayerImageContainer container;

	/**
	 * Suppresses hasResolutionWarning until populateLayerWithImage places a new photo, which
	 * resets it to false.
	 */
	private boolean resolutionWarningDismissed;
    /**
     * Not written to JSON or to the Parcel, so a restored layer has no EditText until setEditText
     * is called.
     */
    private EditText editText;
    private boolean addedByUser;

    /**
     * Creates a user-added text layer with an empty id and text, black color and centered
     * alignment, ready to print.
     */
    public Layer(final int x1, final int y1, final int x2, final int y2, final int zIndex) {
		this.id = "";
		this.type = LayerType.TEXT;
		this.includeInPrint = true;
		this.zIndex = zIndex;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.text = "";
        this.defaultText = null;
		this.color = "#000000";
		this.font = Font.getFont("open sans");
		this.fontSize = 152;
		this.fontHAlignment = FontHAlignment.CENTER;
		this.fontVAlignment = FontVAlignment.MIDDLE;
		this.backgroundImageUrl = null;
		this.overlayImageUrl = null;
		this.container = null;
        this.addedByUser = true;
	}
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them; a null font name leaves font
	 * null instead of looking it up.
	 */
	public Layer(final Parcel in) {
		id = in.readString();
		type = (LayerType) in.readValue(null);
		zIndex = in.readInt();
		x1 = in.readInt();
		y1 = in.readInt();
		x2 = in.readInt();
		y2 = in.readInt();
		text = in.readString();
		defaultText = in.readString();
		color = in.readString();
		String fontName = in.readString(); 
		if (fontName != null) {
			font = Font.getFont(fontName);
		}
		fontSize = in.readInt();
		fontHAlignment = (FontHAlignment) in.readValue(null);
		fontVAlignment = (FontVAlignment) in.readValue(null);
		backgroundImageUrl = in.readString();
		overlayImageUrl = in.readString();
		includeInPrint = in.readByte() == 1;
		resolutionWarningDismissed = in.readByte() == 1;
		container = in.readParcelable(LayerImageContainer.class.getClassLoader());
        addedByUser = in.readByte() == 1;
	}
	
	/**
	 * Text styling is read only for TEXT layers, so image and design layers keep null strings,
	 * null alignments and a zero font size. An unrecognised alignment string leaves that alignment
	 * null. Missing numeric keys fall back to 0 and missing text keys to an empty string.
	 */
	public Layer(final JSONObject jo) {
		id = jo.optString("Id");
		String layerType = jo.optString("Type");
		if (layerType.equalsIgnoreCase("image")) {
			type = LayerType.IMAGE;
			includeInPrint = jo.optBoolean("IncludeInPrint", true); 
		} else if (layerType.equalsIgnoreCase("design")) {
			type = LayerType.DESIGN;
			includeInPrint = jo.optBoolean("IncludeInPrint", false); 
		} else if (layerType.equalsIgnoreCase("text")) {
			type = LayerType.TEXT;
			includeInPrint = jo.optBoolean("IncludeInPrint", true); 
		}
		zIndex = jo.optInt("ZIndex");
		x1 = jo.optInt("X1");
		y1 = jo.optInt("Y1");
		x2 = jo.optInt("X2");
		y2 = jo.optInt("Y2");
		if (type == LayerType.TEXT) {
			text = jo.optString("Text");
			defaultText = jo.optString("DefaultText");
			color = jo.optString("Color");
			font = Font.getFont(jo.optString("FontName"));
			fontSize = jo.optInt("FontSize");
			String hAlignment = jo.optString("FontHAlignment");
			if (hAlignment.equalsIgnoreCase("left")) {
				fontHAlignment = FontHAlignment.LEFT;
			} else if (hAlignment.equalsIgnoreCase("center")) {
				fontHAlignment = FontHAlignment.CENTER;
			} else if (hAlignment.equalsIgnoreCase("right")) {
				fontHAlignment = FontHAlignment.RIGHT;
			}
			String vAlignment = jo.optString("FontVAlignment");
			if (vAlignment.equalsIgnoreCase("top")) {
				fontVAlignment = FontVAlignment.TOP;
			} else if (vAlignment.equalsIgnoreCase("middle")) {
				fontVAlignment = FontVAlignment.MIDDLE;
			} else if (vAlignment.equalsIgnoreCase("bottom")) {
				fontVAlignment = FontVAlignment.BOTTOM;
			}
		}
		// The null fallback keeps a missing URL as null rather than an empty string, matching
		// toJson, which leaves null values out.
		backgroundImageUrl = jo.optString("BackgroundImageUrl", null);
		overlayImageUrl = jo.optString("OverlayImageUrl", null);

		JSONObject containerJson = jo.optJSONObject("Container");
		if (containerJson != null) {
			container = new LayerImageContainer(containerJson);
		}

		// Both flags read false when their key is absent.
		resolutionWarningDismissed = jo.optBoolean("ResolutionWarningDismissed");
        addedByUser = jo.optBoolean("AddedByUser");
	}
	
	/**
	 * Goes through toJson so the JSON constructor does the parsing, then shows the default text in
	 * place of any entered text.
	 */
	public Layer(final LayerResponse layerResponse) {
		this(layerResponse.toJson());
		text = defaultText;
	}

    /**
     * Swaps images between two layers, but only when layer1 holds a loaded preview bitmap;
     * otherwise, or when both arguments are the same layer, it returns without calling l. If
     * layer2 had no image, layer1 is emptied and only layer2 reloads, with l as its listener.
     * Otherwise the containers trade places and both layers reload.
     */
    public static void exchange(final Context context, final CustomizeProductView editProductView, final Layer layer1, final Layer layer2, final OnCompleteListener l) {
        if (layer1 == layer2) {
            return;
        }

        if (layer1.getContainer() != null && layer1.getContainer().bitmap != null) {
            // Recovers the global scale used for layer1's preview, e.g. a 300-pixel preview on a
            // 150-unit-wide layer gives 2.0, so the reloaded previews match it.
            float scale = ((float) layer1.getContainer().bitmap.getWidth()) / ((float) layer1.getWidth());

            final LayerImageContainer container2 = layer2.getContainer();

            // Dropping the previews before the clone keeps the old pixels out of the container
            // handed over; both layers redraw their previews from photoData.
            layer1.getContainer().bitmap = null;
            if (container2 != null) container2.bitmap = null;

            layer2.setContainer((LayerImageContainer)layer1.getContainer().clone());
            if (container2 == null) {
                layer1.setContainer(null);
                layer2.populateLayerWithImage(context, layer2.getContainer().photoData, scale, l);
            } else {
                layer1.setContainer(container2);
                // Counts the two pending loads; each callback redraws the view, and the second one
                // reports true to l whatever the individual success values were.
                final AtomicInteger layersPopulated = new AtomicInteger(2);

                OnCompleteListener olistener = new OnCompleteListener() {
                    @Override
                    public void onComplete(boolean success) {
                        editProductView.postInvalidate();
                        if (layersPopulated.decrementAndGet() == 0) {
                            if (l != null) {
                                l.onComplete(true);
                            }
                        }
                    }
                };
                layer1.populateLayerWithImage(context, layer1.getContainer().photoData, scale, olistener);
                layer2.populateLayerWithImage(context, layer2.getContainer().photoData, scale, olistener);
            }
        }
    }
	
	/**
	 * Returns the first layer of that type in list order, or null when either argument is null or
	 * nothing matches.
	 */
	public static Layer findByType(final List<Layer> layers, final LayerType layerType) {
		if (layers == null || layerType == null) return null;
		
		for (Layer layer : layers) {
			if (layer.type == layerType) return layer;
		}
		return null;
	}
	
	/**
	 * The preview measures the layer size times scale, rounded up, e.g. a 100-unit-wide layer at
	 * scale 1.5 gives 150 pixels. It needs container and its matrix to be set, and returns null
	 * when generative is null.
	 */
	private Bitmap generatePreviewBitmap(final Bitmap generative, final float scale, final int from) {
		Bitmap preview;
		
		if (generative != null) {
			preview = Bitmap.createBitmap((int)Math.ceil(scale * getWidth()), (int)Math.ceil(scale * getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(preview);
			Matrix matrix = new Matrix(container.matrix);
			// Enlarges the source by from before the stored matrix applies, so a bitmap loaded at
			// an index from times the stored bitmapManagerScale lands in the same place, e.g.
			// loaded 4 over stored 2 gives from 2.
			if (from != 1) matrix.preScale(from, from);
			canvas.drawBitmap(generative, matrix, null);
			return preview;
		} else {
			return null;
		}
	}
	
	private static void notifyLayersModified() {
		if (onLayersModifiedListener != null) {
			onLayersModifiedListener.onLayersModified();
		}
	}
	
	public static void setOnLayersModifiedListener(final OnLayersModifiedListener onLayersModifiedListener) {
		Layer.onLayersModifiedListener = onLayersModifiedListener;
	}

	/**
	 * Sorts the given list in place, lowest zIndex first.
	 */
	public static void sortByZIndex(final List<Layer> layers) {
		Collections.sort(layers, Layer.Z_INDEX_COMPARATOR);
	}

	@Override
	public Object clone() {
		try {
			Layer layer = (Layer)super.clone();
			if (this.container != null) {
				layer.container = new LayerImageContainer();
				layer.container.copyFrom(this.container);
			}
			return layer;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public void dismissResolutionWarnings() {
		resolutionWarningDismissed = true;
	}
	
	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}
	
	public String getColor() {
		return color;
	}
	
	public LayerImageContainer getContainer() {
		return container;
	}
	
	public String getDefaultText() {
		return defaultText;
	}

	public EditText getEditText() {
		return editText;
	}
	
	public Font getFont() {
		return font;
	}
	
	public FontHAlignment getFontHAlignment() {
		return fontHAlignment;
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	public FontVAlignment getFontVAlignment() {
		return fontVAlignment;
	}
	
	public int getHeight() {
		return y2 - y1;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * The minimum is 66% of the layer side, truncated, e.g. a height of 300 requires 198.
	 */
	public int getMinRequiredPhotoHeight() {
		return (int)((y2 - y1) * 0.66f);
	}

	public int getMinRequiredPhotoWidth() {
		return (int)((x2 - x1) * 0.66f);
	}
	
	public String getOverlayImageUrl() {
		return overlayImageUrl;
	}
	
	public String getText() {
		return text;
	}
	
	public LayerType getType() {
		return type;
	}
	
	public int getWidth() {
		return x2 - x1;
	}
	
	public int getX1() {
		return x1;
	}
	
	public int getX2() {
		return x2;
	}
	
	public int getY1() {
		return y1;
	}
	
	public int getY2() {
		return y2;
	}
	
	public int getZIndex() {
		return zIndex;
	}
	/*
	 * Check whether the uploaded photo is too small for the layer
	 * 
	 * @param strictMode if true, the longer and shorter sides are compared regardless of orientation
	 */
	public boolean hasResolutionWarning(final boolean strictMode) {
		// For a 600x300 layer the minimum is 396x198. A 200x500 photo passes in strict mode (500 ≥
		// 396, 200 ≥ 198) but warns in normal mode, because its width 200 is below 396.
		if (resolutionWarningDismissed || container == null || container.photoData == null) return false;
		GenericPhoto photoData = container.photoData;
		int photoWidth = getMinRequiredPhotoWidth();
		int photoHeight = getMinRequiredPhotoHeight();
		if (photoWidth <= 0 || photoHeight <= 0) return false;
		if (strictMode) {
			int bigSize = Math.max(photoWidth, photoHeight);
			int smallSize = Math.min(photoWidth, photoHeight);
			
			int bigOriginalSize = Math.max(photoData.getOriginalWidth(), photoData.getOriginalHeight());
			int smallOriginalSize = Math.min(photoData.getOriginalWidth(), photoData.getOriginalHeight());
			
			if (bigOriginalSize < bigSize || smallOriginalSize < smallSize) return true;
		} else {
			if (photoData.getOriginalWidth() < photoWidth || photoData.getOriginalHeight() < photoHeight) return true;
		}
		return false;
	}

	public void incrementZIndex() {
		zIndex++;
	}
	
	public boolean isAddedByUser() {
        return addedByUser;
    }

	public boolean isIncludedInPrint() {
		return includeInPrint;
	}

	/**
	 * Reuses an unrecycled preview at once. Otherwise it reloads the photo file and redraws it
	 * with the container's existing matrix, keeping the placement. listener must be non-null,
	 * because every path calls it. Unlike populateLayerWithImage, it does not notify the static
	 * listener.
	 */
	public void loadPreview(final Context context, final float globalScale, final OnCompleteListener listener) {
		if (container != null) {
			if (container.bitmap != null && !container.bitmap.isRecycled()) {
				listener.onComplete(true);
			} else if (container.photoData == null) {
				listener.onComplete(false);
			} else {
				// Photos are stored in the app's photos folder as the photo's unique id plus
				// ".jpg"; populateLayerWithImage builds the same path.
				String filename = ImageStorage.getFilesDir(context, Constants.Folders.PHOTOS).getAbsolutePath() + File.separatorChar + container.photoData.getUniqueId() + ".jpg";

				ImageLoader.loadBitmap(context, filename, (int)(getWidth() * globalScale), (int)(getHeight() * globalScale), new BitmapLoadCallback() {
					@Override
					public void onBitmapLoaded(RecyclableBitmapDrawable bitmapResult) {
						boolean success;
						try {
							if (bitmapResult != null) {
								Bitmap bitmap = bitmapResult.getBitmap();
								int sampleScale = bitmapResult.getIndex();
								// Integer division, so a loaded index smaller than the stored one
								// gives 0, e.g. loaded 2 over stored 4.
								int from = sampleScale / container.bitmapManagerScale;
								// A lighter sampling than the stored one is scaled down to the
								// stored size first.
								if (from == 0) {
									// For loaded 2 over stored 4, a 1000-pixel-wide bitmap becomes
									// 1000 * 2 / 4 = 500 wide, and from is then 1 so no further
									// scaling is applied.
									bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * sampleScale / container.bitmapManagerScale, bitmap.getHeight() * sampleScale / container.bitmapManagerScale, true);
									from = 1;
								}

								Bitmap preview = generatePreviewBitmap(bitmap, globalScale, from);
								if (preview != null) {
									container.bitmap = preview;
									success = true;
								} else {
									AppLog.error("Layer", "createPreview() Bitmap not created!");
									success = false;
								}
							} else {
								AppLog.error("Layer", "createPreview() Bitmap is null");
								success = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
							success = false;
						}

						listener.onComplete(success);
					}
				});
			}
		} else {
			listener.onComplete(false);
		}
	}
	
	/**
	 * Places an already-decoded bitmap in a fresh container without photo data. It reports nothing
	 * to a listener or to the static listener, and it leaves the layer untouched when it has zero
	 * width or height.
	 */
	public void populateLayerWithBitmap(final RecyclableBitmapDrawable bitmapResult, final float globalScale) {
		try {
			if (bitmapResult != null) {
				Bitmap bitmap = bitmapResult.getBitmap();
				if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
					float canvasWidth = (float)Math.ceil(globalScale * getWidth());
					float canvasHeight = (float)Math.ceil(globalScale * getHeight());
					int widthOriginal = bitmap.getWidth();
					int heightOriginal = bitmap.getHeight();
					container = new LayerImageContainer();

					container.bitmapManagerScale = bitmapResult.getIndex();
					// Taking the larger ratio makes the image cover the layer. For a 200x100
					// canvas and a 400x400 bitmap the factor is 0.5, giving dx 0 and dy 50. The
					// matrix shifts by -100 in bitmap pixels, then scales, so the 200x200 image is
					// centred with 50 pixels cut from top and bottom.
					float resizeFactor = Math.max(canvasWidth / widthOriginal, canvasHeight / heightOriginal);
					int dx, dy;
					if (canvasWidth / widthOriginal >= canvasHeight / heightOriginal) {
						dx = (int)((canvasWidth * widthOriginal / widthOriginal - canvasWidth) / 2.0f);
						dy = (int)((canvasWidth * heightOriginal / widthOriginal - canvasHeight) / 2.0f);
					} else {
						dx = (int)((canvasHeight * widthOriginal / heightOriginal - canvasWidth) / 2.0f);
						dy = (int)((canvasHeight * heightOriginal / heightOriginal - canvasHeight) / 2.0f);
					}
					
					container.matrix = new Matrix();
					container.matrix.setTranslate(-dx / resizeFactor, -dy / resizeFactor);
					container.matrix.postScale(resizeFactor, resizeFactor);
					
					Bitmap preview = generatePreviewBitmap(bitmap, globalScale, 1);
					if (preview != null) {
						container.bitmap = preview;
					} else {
						AppLog.error("Layer", "populateLayerWithBitmap() Bitmap not created!");
					}
				}
			} else {
				AppLog.error("Layer", "populateLayerWithBitmap() Bitmap is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the dismissed warning first, even when generativePhotoData is null and the method
	 * returns without calling listener. Otherwise it loads the file, replaces the container,
	 * computes the same cover-fit matrix as populateLayerWithBitmap and renders the preview. On
	 * success it notifies the static listener, and then calls listener if one was given.
	 */
	public void populateLayerWithImage(final Context context, final GenericPhoto generativePhotoData, final float globalScale, final OnCompleteListener listener) {
		resolutionWarningDismissed = false;

		if (generativePhotoData == null) return;
		String filename = ImageStorage.getFilesDir(context, Constants.Folders.PHOTOS).getAbsolutePath() + File.separatorChar + generativePhotoData.getUniqueId() + ".jpg";
		ImageLoader.loadBitmap(context, filename, (int)(getWidth() * globalScale), (int)(getHeight() * globalScale), new BitmapLoadCallback() {
			@Override
			public void onBitmapLoaded(RecyclableBitmapDrawable bitmapResult) {
				boolean success = true;
				try {
					if (bitmapResult != null) {
						Bitmap bitmap = bitmapResult.getBitmap();
						int sampleScale = bitmapResult.getIndex();
						if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
							float canvasWidth = (float)Math.ceil(getWidth() * globalScale);
							float canvasHeight = (float)Math.ceil(getHeight() * globalScale);
							int widthOriginal = bitmap.getWidth();
							int heightOriginal = bitmap.getHeight();
							container = new LayerImageContainer();
							if (generativePhotoData != null) {
								container.photoData = generativePhotoData;
							}
							// The photo's width and height become the decoded bitmap's size;
							// hasResolutionWarning reads the original dimensions instead.
							container.photoData.setWidth(widthOriginal);
							container.photoData.setHeight(heightOriginal);
							// Records the loader's index so loadPreview can compare a later load
							// against it and compute from.
							container.bitmapManagerScale = sampleScale;
							
							float resizeFactor = Math.max(canvasWidth / widthOriginal, canvasHeight / heightOriginal);
							int dx, dy;
							if (canvasWidth / widthOriginal >= canvasHeight / heightOriginal) {
								dx = (int)((canvasWidth * widthOriginal / widthOriginal - canvasWidth) / 2.0f);
								dy = (int)((canvasWidth * heightOriginal / widthOriginal - canvasHeight) / 2.0f);
							} else {
								dx = (int)((canvasHeight * widthOriginal / heightOriginal - canvasWidth) / 2.0f);
								dy = (int)((canvasHeight * heightOriginal / heightOriginal - canvasHeight) / 2.0f);
							}
							
							container.matrix = new Matrix();
							container.matrix.setTranslate(-dx / resizeFactor, -dy / resizeFactor);
							container.matrix.postScale(resizeFactor, resizeFactor);
							
							Bitmap preview = generatePreviewBitmap(bitmap, globalScale, 1);
							// Only the preview is kept; loadPreview reloads the file if the
							// preview is later recycled.
							bitmap.recycle();
							if (preview != null) {
								container.bitmap = preview;
							} else {
								AppLog.error("Layer", "populateLayerWithImage() Bitmap not created!");
								success = false;
							}
						} else {
							success = false;
						}
					} else {
						AppLog.error("Layer", "populateLayerWithImage() Bitmap is null");
						success = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				
				if (success) notifyLayersModified();
				
				if (listener != null) listener.onComplete(success);
			}
		});
	}
	
	/**
	 * Drops the container with its photo, matrix and preview, then notifies the static listener.
	 */
	public void removeImage() {
		container = null;
		notifyLayersModified();
	}
	
	public void setColor(final String color) {
		this.color = color;
	}
	
	public void setContainer(final LayerImageContainer container) {
		this.container = container;
	}
	
	public void setEditText(final EditText editText) {
		this.editText = editText;
	}
	
	public void setFont(final Font font) {
		this.font = font;
	}

	public void setFontHAlignment(final FontHAlignment fontHAlignment) {
		this.fontHAlignment = fontHAlignment;
	}
	
	public void setFontSize(final int fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontVAlignment(final FontVAlignment fontVAlignment) {
		this.fontVAlignment = fontVAlignment;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public void setZIndex(final int zIndex) {
		this.zIndex = zIndex;
	}

	/**
	 * Type and alignments are written as uppercase enum names, which the JSON constructor matches
	 * case-insensitively. putOpt skips null values, so null URLs and text are absent and read back
	 * as null or empty. Text fields are written only for TEXT layers, and the EditText is never
	 * saved.
	 */
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.putOpt("Id", id);
			jo.putOpt("Type", type.name());
			jo.putOpt("ZIndex", zIndex);
			jo.putOpt("X1", x1);
			jo.putOpt("Y1", y1);
			jo.putOpt("X2", x2);
			jo.putOpt("Y2", y2);
			if (type == LayerType.TEXT) {
				jo.putOpt("Text", text);
                jo.putOpt("DefaultText", defaultText);
                jo.putOpt("Color", color);
				if (font != null) {
					// Fonts are stored by server name, which Font.getFont resolves when the JSON
					// is read back.
					jo.putOpt("FontName", font.getServerName());
				}
				jo.putOpt("FontSize", fontSize);
				if (fontHAlignment != null) {
					jo.putOpt("FontHAlignment", fontHAlignment.name());
				}
				if (fontVAlignment != null) {
					jo.putOpt("FontVAlignment", fontVAlignment.name());
				}
			}
			jo.putOpt("BackgroundImageUrl", backgroundImageUrl);
			jo.putOpt("OverlayImageUrl", overlayImageUrl);
			jo.putOpt("IncludeInPrint", includeInPrint);
			jo.putOpt("ResolutionWarningDismissed", resolutionWarningDismissed);
			if (container != null) {
				jo.putOpt("Container", container.toJson());
			}
            jo.putOpt("AddedByUser", addedByUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * The write order must stay in step with the Parcel constructor; any field added here needs a
	 * matching read there in the same position.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(id);
		dest.writeValue(type);
		dest.writeInt(zIndex);
		dest.writeInt(x1);
		dest.writeInt(y1);
		dest.writeInt(x2);
		dest.writeInt(y2);
		dest.writeString(text);
        dest.writeString(defaultText);
		dest.writeString(color);
		dest.writeString(font != null ? font.getServerName() : null);
		dest.writeInt(fontSize);
		dest.writeValue(fontHAlignment);
		dest.writeValue(fontVAlignment);
		dest.writeString(backgroundImageUrl);
		dest.writeString(overlayImageUrl);
		dest.writeByte((byte) (includeInPrint ? 1 : 0));
		dest.writeByte((byte) (resolutionWarningDismissed ? 1 : 0));
		dest.writeParcelable(container, 0);
        dest.writeByte((byte) (addedByUser ? 1 : 0));
	}

}
