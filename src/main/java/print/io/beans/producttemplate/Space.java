/*
 * Models one printable space of a product template: a z-ordered stack of design, image and text
 * layers, plus a crop rectangle, a print size, a display scale and an order quantity. A space is
 * built from template JSON, from a SpaceResponse or from a Parcel. The JSON and response paths
 * sort the layers and take the print size from the design layer, while the Parcel path restores
 * the saved values. Editing code then fills or clears image containers, may insert a default text
 * layer, and queries counts and fullness. exportImgManip turns the current layers into a JSON tree
 * of canvas, image, affine, text, combine, crop and convert commands. toJson and writeToParcel
 * write the state back in the keys and order that the constructors read.
 */
package print.io.beans.producttemplate;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer.LayerType;

import unnamed.ImageOrientationUtils;
import unnamed.StringUtils;
import unnamed.ViewUtils;

public class Space implements Parcelable, Cloneable{
	private String id;
	private int index;
	/**
	 * Crop rectangle for the end of the export; when all four values are zero, no crop is applied
	 * (see hasFinalCoordinates).
	 */
	private int finalX1;
	private int finalX2;
	private int finalY1;
	private int finalY2;
	private int defaultRotation;
	private String description;
	private List<Layer> layers;
	/**
	 * Copied from the last DESIGN layer in z order, and stays 0 when the space has no design
	 * layer.
	 */
	private int printWidth; // physical dimensions (in pixels) of the space
	private int printHeight;
	/**
	 * Display scale of the space; exportImgManip divides image matrices by it to get back to print
	 * pixels. Defaults to 1.
	 */
	private float globalScale;

	/**
	 * Number of copies ordered; no method here bounds it, so decrements can take it to zero or
	 * below.
	 */
	private int quantity;

	/**
	 * Only markTextAutomaticallyFocused sets this; it is neither parceled nor exported to JSON, so
	 * a space rebuilt from either form starts with false.
	 */
	private boolean textAutomaticallyFocused;
	
	
	/**
	 * Missing keys fall back to optString's empty string and optInt's 0. A missing Layers array
	 * leaves layers null, and GlobalScale and Quantity default to 1.
	 */
	public Space(JSONObject spaceJSON) {
		id = spaceJSON.optString("Id");
		index = spaceJSON.optInt("Index");
		finalX1 = spaceJSON.optInt("FinalX1");
		finalX2 = spaceJSON.optInt("FinalX2");
		finalY1 = spaceJSON.optInt("FinalY1");
		finalY2 = spaceJSON.optInt("FinalY2");
		defaultRotation = spaceJSON.optInt("DefaultRotation");
		description = spaceJSON.optString("Description");
		
		JSONArray layersJSON = spaceJSON.optJSONArray("Layers");
		
		if (layersJSON != null) {
			layers = new ArrayList<Layer>(layersJSON.length());
			for (int i=0; i<layersJSON.length(); i++) {
				JSONObject layerJSON = layersJSON.optJSONObject(i);
				Layer layer = new Layer(layerJSON);
				layers.add(layer);
			}
			
			// Sorting puts the layers bottom to top; addTextLayerIfNecessary and the export index
			// order both rely on this list order.
			Layer.sortByZIndex(layers);
			
			// Add the width and height of the background design layer, if present
			if (!layers.isEmpty()) {
				// Each DESIGN layer overwrites the size, so with several of them the topmost wins;
				// for example, design layers of 1200x1800 and then 600x600 leave 600x600.
				for (Layer layer : layers) {
					if (layer.getType() == LayerType.DESIGN) {
						printWidth = layer.getWidth();
						printHeight = layer.getHeight();
					}
				}
			}
		}
		
		globalScale = (float) spaceJSON.optDouble("GlobalScale", 1.0);
		
		quantity = spaceJSON.optInt("Quantity", 1);
	}
	
	
	/**
	 * Handles layers the same way as the JSON constructor, but the scale and quantity are not
	 * taken from the response and always start at 1.
	 */
	public Space(SpaceResponse spaceResponse) {
		id = spaceResponse.getId();
		index = spaceResponse.getIndex();
		finalX1 = spaceResponse.getFinalX1();
		finalX2 = spaceResponse.getFinalX2();
		finalY1 = spaceResponse.getFinalY1();
		finalY2 = spaceResponse.getFinalY2();
		defaultRotation = spaceResponse.getDefaultRotation();
		description = spaceResponse.getDescription();
		
		List<LayerResponse> layerResponses = spaceResponse.getLayerResponses();
		
		if (layerResponses != null) {
			layers = new ArrayList<Layer>(layerResponses.size());
			for (LayerResponse layerResponse : layerResponses) {
				layers.add(new Layer(layerResponse));
			}
			
			Layer.sortByZIndex(layers);
			
			// Add the width and height of the background design layer, if present
			if (!layers.isEmpty()) {
				for (Layer layer : layers) {
					if (layer.getType() == LayerType.DESIGN) {
						printWidth = layer.getWidth();
						printHeight = layer.getHeight();
					}
				}
			}
		}
		
		globalScale = 1;
		
		quantity = 1;
	}
	
	
	public Space(Parcel parcel) {
		// Must read in the same order as written in writeToParcel!
		id = parcel.readString();
		index = parcel.readInt();
		finalX1 = parcel.readInt();
		finalX2 = parcel.readInt();
		finalY1 = parcel.readInt();
		finalY2 = parcel.readInt();
		defaultRotation = parcel.readInt();
		description = parcel.readString();
		// createTypedArrayList gives null when writeTypedList wrote a null list, so a space
		// without layers keeps null layers after the round trip.
		layers = parcel.createTypedArrayList(Layer.CREATOR);
		printWidth = parcel.readInt();
		printHeight  = parcel.readInt();
		globalScale  = parcel.readFloat();
		
		quantity = parcel.readInt();
	}
	
	
	/**
	 * Any non-zero corner counts as a crop, and exportImgManip then appends a crop command.
	 */
	private boolean hasFinalCoordinates() {
		return !(finalY2==0 && finalX2==0 && finalY1==0 && finalX1==0);
	}

	/**
	 * In case no text layer is defined with the product template, add it by default.
	 */
	public void addTextLayerIfNecessary() {
		// First pass: collects the union bounding box of all image layers and notes whether a text
		// layer exists. The value -1 marks the box as not yet started.
		boolean hasImageLayers = false;
		boolean foundTextLayer = false;
		int firstImageLayerX1 = -1;
		int firstImageLayerY1 = -1;
		int imageLayerX2 = -1;
		int imageLayerY2 = -1;
		int indexLastImageLayer = 0; 
		for (Layer layer : layers) {
			if (layer.getType() == LayerType.IMAGE) {
				if (firstImageLayerX1 == -1) {
					firstImageLayerX1 = layer.getX1();
					firstImageLayerY1 = layer.getY1();
					imageLayerX2 = layer.getX2();
					imageLayerY2 = layer.getY2();
				} else {
					if (layer.getX1() < firstImageLayerX1) {
						firstImageLayerX1 = layer.getX1();
					}
					if (layer.getY1() < firstImageLayerY1) {
						firstImageLayerY1 = layer.getY1();
					}
					if (layer.getX2() > imageLayerX2) {
						imageLayerX2 = layer.getX2();
					}
					if (layer.getY2() > imageLayerY2) {
						imageLayerY2 = layer.getY2();
					}
				}
				hasImageLayers = true;
			} else if (layer.getType() == LayerType.TEXT) {
				foundTextLayer = true;
			}
		}
		
		// Acts only when at least one image layer exists and no text layer does; a second call
		// finds the inserted text layer and changes nothing.
		if (hasImageLayers && !foundTextLayer) {			
			// Scanning backwards over the z-ordered list finds the topmost image layer.
			for (int i=layers.size()-1; i>=0; i--) {
				Layer layer = layers.get(i);
				if (layer.getType() == LayerType.IMAGE) {
					indexLastImageLayer = i;
					break;
				}
			}
			
			// Increase by 1 the z-index of all layers above the image layers
			if (indexLastImageLayer+1 < layers.size()) {
				for (int i=indexLastImageLayer+1; i<layers.size(); i++) {
					Layer layer = layers.get(i);
					layer.incrementZIndex();
				}
			}

			// The text layer spans the union box of all image layers and is inserted right after
			// the top image layer, so the list stays in z order.
			Layer newTextLayer = new Layer(firstImageLayerX1, firstImageLayerY1, imageLayerX2, imageLayerY2, 
					layers.get(indexLastImageLayer).getZIndex() + 1);
			layers.add(indexLastImageLayer+1, newTextLayer);
		}
	}


	/**
	 * Returns the scale to be applied while flipping to show the space, 
	 * according to its size ratio and the dimensions where it has to be displayed
	 */
	public float calculateGlobalScale(int flipperViewWidth, int flipperViewHeight) {
		// Scale considered against the minimum dimension of view
		
		int printWidth = getPrintWidth();
		int printHeight = getPrintHeight();
		float spaceRatio = (float) printWidth / printHeight;
		float viewRatio = (float) flipperViewWidth / flipperViewHeight;
		
		// Width is the limit when the space is relatively wider than the view. Otherwise the
		// fitted width is the view height times the space ratio, rounded up. Example: a 1000x500
		// print in an 800x600 view has ratio 2 > 1.33, so the limit is 800 and the scale 0.8. A
		// 500x1000 print gives ceil(600*0.5)=300 and a scale of 0.6.
		int limitDimension = flipperViewWidth;
		if (spaceRatio > viewRatio) {
			int limitHeight = (int) Math.ceil(flipperViewWidth / spaceRatio);
		} else {
			limitDimension = (int) Math.ceil(flipperViewHeight * spaceRatio);
		}
		
		// Because the aspect ratio is kept, the same factor also fits the print height into the
		// view.
		return (float) limitDimension / printWidth;
	}
	
	
	
	@Override
	public Object clone(){
		// Delegates copying to ViewUtils.copyParcelable with this space as the source.
		return ViewUtils.copyParcelable(this);
	}
	
	
	public void decrementQuantity() {
		quantity --;
	}
	
	
	/**
	 * Like decrementQuantity, this has no lower bound, and a negative amount raises the quantity.
	 */
	public void decrementQuantityBy(int amount) {
		quantity -= amount;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	/**
	 * Builds a root canvas of printWidth x printHeight, then one sub-canvas or text entry per
	 * included layer, each with a running index. A combine command places each index at its
	 * layer's x1,y1, followed by an optional crop and an optional JPEG conversion. On a
	 * JSONException the trace is printed and the partly built result is returned.
	 */
	public JSONObject exportImgManip(File imageFilesDirectory, String canvasColor, int productType) {
		final String imageExtension = ".jpg";
		
		JSONObject result = new JSONObject();
		try {
			result.put("name", "canvas");

			JSONObject settingsObject = new JSONObject();
			settingsObject.put("height", Integer.toString(printHeight));
			settingsObject.put("width", Integer.toString(printWidth));
			// An empty canvasColor adds no color; otherwise the first three characters are dropped
			// and "#" is prefixed.
			if (!canvasColor.equals("")) {
				settingsObject.put("color", "#"+canvasColor.substring(3)); // RGB code prefixed by "#" 
			}
			result.put("settings", settingsObject);
			
			
			JSONObject combineMapJSON = new JSONObject();
			combineMapJSON.put("name", "combine");

			StringBuilder combineMapJSONArgsValue = new StringBuilder();
			
			JSONArray layersJSON = new JSONArray();

			// Counts every included layer that reaches the end of the switch. Image layers without
			// a container and empty text layers still use a number; only a design layer without a
			// background skips one, through continue.
			int layerIndex = 0;
			
			for (Layer layer : layers) {
				if (layer.isIncludedInPrint()) {
					switch (layer.getType()) {
					case IMAGE:
						LayerImageContainer container = layer.getContainer();
						
						if (container != null) {
							String uploadedImageUrl = container.photoData.getUploadedImageUrl();
							float photoToCropScale = container.bitmapManagerScale;
							
							Matrix matrix = container.matrix;
							float values[] = new float[9];
							matrix.getValues(values);
							// Only the translation is pre-multiplied here. After the postScale by
							// 1/(globalScale*photoToCropScale), translation is divided by
							// globalScale alone and the scale terms by both. Example: globalScale
							// 0.5 and photoToCropScale 0.25 give a scaleValue of 8.
							values[Matrix.MTRANS_X] *= photoToCropScale;
							values[Matrix.MTRANS_Y] *= photoToCropScale;
							
							matrix = new Matrix();
							matrix.setValues(values);
							float scaleValue = 1f / (globalScale * photoToCropScale);
							matrix.postScale(scaleValue, scaleValue);
							
							// The local file is found by the photo's unique id plus .jpg so its
							// EXIF orientation can be read.
							String imageFilePath = imageFilesDirectory.getAbsolutePath() + File.separatorChar + container.photoData.getUniqueId() + imageExtension;
							int orientation = ImageOrientationUtils.getExifOrientation(imageFilePath);
			        		Matrix tempMatrix = ImageOrientationUtils.getOrientationMatrix(orientation, 
			        				(int) (container.photoData.getWidth()*photoToCropScale), (int) (container.photoData.getHeight()*photoToCropScale));
			        		// preConcat applies the orientation before the layout transform, so
			        		// the photo is turned upright first and then scaled into print space;
			        		// an identity matrix is skipped.
			        		if (tempMatrix != null && !tempMatrix.isIdentity()) {
			        			matrix.preConcat(tempMatrix);
			        		}
							
							values = new float[9];
							matrix.getValues(values);
							// Sends scale-x, skew-y, skew-x, scale-y with zero translation; the
							// offset travels separately in the combine map below.
							String affineMatrixStr = values[0] +","+ values[3] +","+ values[1] +","+ values[4] +",0,0";
							
							RectF rectSource;
			        		// Rotated EXIF orientations swap width and height, so the source
			        		// rectangle matches the upright image that the matrix maps.
			        		if (!ImageOrientationUtils.isRotatedOrientation(orientation)) {
								rectSource = new RectF(0, 0, 
										container.photoData.getWidth()*photoToCropScale, container.photoData.getHeight()*photoToCropScale);
			        		} else {
			        			rectSource = new RectF(0, 0, 
										container.photoData.getHeight()*photoToCropScale, container.photoData.getWidth()*photoToCropScale);
			        		}
			        		
							RectF rect = new RectF();
							// The mapped rectangle shows where the transformed image lands, and
							// its truncated left and top become the offset. For example, left
							// -37.8 and top 12.2 give 0=-37+12.
							matrix.mapRect(rect, rectSource);
							String mapValue = String.format(Locale.US, "0=%+d%+d", (int) rect.left, (int) rect.top);

							int width = layer.getWidth();
							int height = layer.getHeight();

							// JSON fragment for canvas on which the image will be combined			
							JSONObject temp01 = new JSONObject();
							temp01.put("name", "canvas");
							
							JSONObject settings02 = new JSONObject();
							// The sub-canvas has the layer's own size and carries this layer's
							// export index.
							settings02.put("index", Integer.toString(layerIndex));
							settings02.put("height", Integer.toString(height));
							settings02.put("width", Integer.toString(width));
							if (!canvasColor.equals("")) {
								settings02.put("color", "#"+canvasColor.substring(3)); // RGB code prefixed by "#" 
							}
							temp01.put("settings", settings02);
							
							JSONArray commands02 = new JSONArray();
							
							// JSON fragment inside the canvas to illustrate how the cropped image will be combined
							JSONObject command01 = new JSONObject();
							command01.put("name", "combine");
							
							JSONObject args01 = new JSONObject();
							args01.put("map", mapValue);
							command01.put("args", args01);
							
							commands02.put(command01);
							
							temp01.put("commands", commands02);
							
							JSONArray layers02 = new JSONArray();
							
							// JSON fragment to specify the image that will be combined on the canvas
							JSONObject layers03 = new JSONObject();
							layers03.put("name", "image");
							
							JSONObject settings03 = new JSONObject();
							// Inside the sub-canvas the image is index 0, which is what the 0= map
							// above refers to.
							settings03.put("index", "0");
							settings03.put("uri", uploadedImageUrl);
							layers03.put("settings", settings03);
							
							JSONArray commands03 = new JSONArray();
							
							// JSON fragment to apply the affine transformation to the image that will be combined on the canvas
							JSONObject command02 = new JSONObject();
							command02.put("name", "affine");
							
							JSONObject args02 = new JSONObject();
							args02.put("matrix", affineMatrixStr);
							
							command02.put("args", args02);
							
							commands03.put(command02);
							
							layers03.put("commands", commands03);
							
							layers02.put(layers03);
							
							temp01.put("layers", layers02);
							
							layersJSON.put(temp01);
							
							// Places this sub-canvas at the layer's x1,y1 on the root canvas,
							// always with explicit signs; index 2 at (10,-4) appends 2=+10-4, to
							// the map.
							combineMapJSONArgsValue.append(String.format(Locale.US, "%d=%+d%+d,", layerIndex, layer.getX1(), layer.getY1()));
						}
						
						break;
					case DESIGN:
						String backgroundImageUrl = layer.getBackgroundImageUrl();
						
						if (!StringUtils.isEmpty(backgroundImageUrl)) {
							int width = layer.getWidth();
							int height = layer.getHeight();
							int x1 = layer.getX1();
							int y1 = layer.getY1();

							// JSON fragment for canvas on which the background design image will be printed
							JSONObject tempJSON = new JSONObject();
							tempJSON.put("name", "canvas");
							
							JSONObject settingsJSON = new JSONObject();
							settingsJSON.put("index", Integer.toString(layerIndex));
							settingsJSON.put("height", Integer.toString(height));
							settingsJSON.put("width", Integer.toString(width));
							settingsJSON.put("color", "#00000000");
							tempJSON.put("settings", settingsJSON);
							
							JSONArray commandsJSON = new JSONArray();
							
							// JSON fragment inside the canvas to illustrate how the image will be combined
							JSONObject command = new JSONObject();
							command.put("name", "combine");
							
							JSONObject argsJSON = new JSONObject();
							// The background image sits at the sub-canvas origin with no
							// transform.
							argsJSON.put("map", "0=+0+0");
							command.put("args", argsJSON);
							
							commandsJSON.put(command);
							
							tempJSON.put("commands", commandsJSON);
							
							JSONArray layersJSON01 = new JSONArray();
							
							// JSON fragment to specify the image that will be combined on the canvas
							JSONObject layersJSON02 = new JSONObject();
							layersJSON02.put("name", "image");

							JSONObject layersSettingsJSON02 = new JSONObject();
							layersSettingsJSON02.put("index", 0);
							layersSettingsJSON02.put("uri", backgroundImageUrl);
							layersJSON02.put("settings", layersSettingsJSON02);
							
							layersJSON01.put(layersJSON02);
							
							tempJSON.put("layers", layersJSON01);
							
							layersJSON.put(tempJSON);
							
							combineMapJSONArgsValue.append(String.format(Locale.US, "%d=%+d%+d,", layerIndex, x1, y1));
						} else {
							// A design layer without background image does not take a layer index
							continue;
						}
						
						break;
					case TEXT:
						String text = layer.getText();
						// Empty text emits no entry, but it leaves through break and so still
						// advances layerIndex.
						if (StringUtils.isNotEmpty(text)) {
							int width = layer.getWidth();
							int height = layer.getHeight();
							int x1 = layer.getX1();
							int y1 = layer.getY1();

							JSONObject tempJSON = new JSONObject();
							tempJSON.put("name", "text");
							
							JSONObject settingsJSON = new JSONObject();
							
							settingsJSON.put("index", Integer.toString(layerIndex));
							settingsJSON.put("height", height);
							settingsJSON.put("width", width);
							settingsJSON.put("text", text);
							settingsJSON.put("color", layer.getColor());
							settingsJSON.put("size", layer.getFontSize());
							Font font = layer.getFont();
							if (font != null) {
								settingsJSON.put("font", font.getServerName());
							}
							// Enum names are lowercased with Locale.US so that the output does not
							// depend on the device locale.
							settingsJSON.put("verticalAlign", layer.getFontVAlignment().name().toLowerCase(Locale.US));
							settingsJSON.put("horizontalAlign", layer.getFontHAlignment().name().toLowerCase(Locale.US));
							tempJSON.put("settings", settingsJSON);
							
							layersJSON.put(tempJSON);

							combineMapJSONArgsValue.append(String.format(Locale.US, "%d=%+d%+d,", layerIndex, x1, y1));
						}
						
						break;
					}
					
					layerIndex ++;
				}
			}
			
			
			
			JSONArray commands = new JSONArray();
			
			JSONObject combineMapJSONArgs = new JSONObject();
			
			// Removes the trailing comma left by the last entry; with no entries the map is sent
			// as an empty string.
			if (combineMapJSONArgsValue.length() > 0) {
				combineMapJSONArgsValue.deleteCharAt(combineMapJSONArgsValue.length()-1);
			}
			
			combineMapJSONArgs.put("map", combineMapJSONArgsValue.toString());
			combineMapJSON.put("args", combineMapJSONArgs);
			
			commands.put(combineMapJSON);
			
			
			// The crop goes into the root command list after the combine and uses the space's
			// final coordinates.
			if (hasFinalCoordinates()) {
				JSONObject temp02 = new JSONObject();
				temp02.put("name", "crop");
				
				JSONObject settings02 = new JSONObject();
				settings02.put("x1", finalX1);
				settings02.put("x2", finalX2);
				settings02.put("y1", finalY1);
				settings02.put("y2", finalY2);
				
				temp02.put("args", settings02);
				
				commands.put(temp02);
			}
			
			// A JPG conversion and quality 100 are appended last, only for product types that
			// ViewUtils.shouldConvertToJpeg accepts.
			if (ViewUtils.shouldConvertToJpeg(productType)) { // convert the final image to JPEG at full quality
				JSONObject tempJpeg = new JSONObject();
				tempJpeg.put("name", "convert");
				tempJpeg.put("index", 999);
				JSONObject tempJpegSettings = new JSONObject();
				tempJpegSettings.put("format", "jpg");

				tempJpeg.put("args", tempJpegSettings);
				commands.put(tempJpeg);
				
				JSONObject tempJpegQuality = new JSONObject();
				tempJpegQuality.put("name", "quality");
				JSONObject tempJpegQualitySettings = new JSONObject();
				tempJpegQualitySettings.put("value", 100);

				tempJpegQuality.put("args", tempJpegQualitySettings);
				commands.put(tempJpegQuality);
			}
			
			result.put("commands", commands);
			
			result.put("layers", layersJSON);
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}
		
		return result;
	}

	
	public int getDefaultRotation() {
		return defaultRotation;
	}

	
	public String getDescription() {
		return description;
	}
	
	
	/**
	 * Returns whatever Layer.findByType yields for IMAGE over the z-ordered list.
	 */
	public Layer getFirstImageLayer() {
		return Layer.findByType(layers, LayerType.IMAGE);
	}
	
	
	public float getGlobalScale() {
		return globalScale;
	}
	
	
	public String getId() {
		return id;
	}
	
	
	/**
	 * Counts over all layers, whether or not they hold a photo.
	 */
	public int getImageLayersCount() {
		int imageLayersCount = 0;
		for (Layer layer : layers) {
			if (layer.getType() == LayerType.IMAGE) {
				imageLayersCount ++;
			}
		}
		
		return imageLayersCount;
	}
	
	
	public int getIndex() {
		return index;
	}
	
	
	/**
	 * Compares ids without regard to case and returns the first match in z order; a null id, or no
	 * match, gives null.
	 */
	public Layer getLayerById(String layerId) {
		if (layerId != null) {
			for (Layer layer : layers) {
				if (layerId.equalsIgnoreCase(layer.getId())) {
					return layer;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns the lowest DESIGN layer in z order that has a non-empty background URL, or null.
	 */
	public Layer getLayerHoldingBackgroud() {
		for (Layer layer : layers) {
			if (layer.getType() == LayerType.DESIGN &&
					StringUtils.isNotEmpty(layer.getBackgroundImageUrl())) {
				return layer;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Same search as getLayerHoldingBackgroud, but it tests the overlay URL instead.
	 */
	public Layer getLayerHoldingOverlay() {
		for (Layer layer : layers) {
			if (layer.getType() == LayerType.DESIGN &&
					StringUtils.isNotEmpty(layer.getOverlayImageUrl())) {
				return layer;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns the field itself, so a caller's changes to the list change this space.
	 */
	public List<Layer> getLayers() {
		return layers;
	}
	
	
	/**
	 * Returns a new list in z order; the Layer objects inside are shared, not copied.
	 */
	public List<Layer> getLayers(LayerType type) {
		List<Layer> result = new ArrayList<Layer>(layers.size());
		
		for (Layer layer : layers) {
			if (layer.getType() == type) {
				result.add(layer);
			}
		}
		
		return result;
	}
	
	
	public int getPrintHeight() {
		return printHeight;
	}
	
	
	public int getPrintWidth() {
		return printWidth;
	}
	
	
	public int getQuantity() {
		return quantity;
	}
	
	
	public int getTextLayersCount() {
		int textLayersCount = 0;
		for (Layer layer : layers) {
			if (layer.getType() == LayerType.TEXT) {
				textLayersCount ++;
			}
		}
		
		return textLayersCount;
	}
	
	
	public void incrementQuantity() {
		quantity ++;
	}
	
	
	/**
	 * Design-only spaces count as not editable.
	 */
	public boolean isEditable() {
		return (getImageLayersCount() > 0 || getTextLayersCount() > 0);
	}
	
	
	/**
	 * True when no image layer holds a container, including a space with no image layers. isFull
	 * is also true in that case, so both can hold at once.
	 */
	public boolean isEmpty() {
		for (Layer layer : layers) {
			if (layer.getType() == LayerType.IMAGE &&
					layer.getContainer() != null) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * True when every image layer has a container, and trivially true when there are no image
	 * layers.
	 */
	public boolean isFull() {
		for (Layer layer : layers) {
			if (layer.getType() == LayerType.IMAGE &&
					layer.getContainer() == null) {
				return false;
			}
		}
		return true;
	}
	
	
	public void markTextAutomaticallyFocused() {
		textAutomaticallyFocused = true;
	}
	
	
	/**
	 * Clears every image layer whose photo equals the given one, not just the first; matching uses
	 * GenericPhoto.equals.
	 */
	public void removePhoto(GenericPhoto photoToBeRemoved) {
		if (photoToBeRemoved != null) {
			for (Layer layer : layers) {
				if (layer.getType() == LayerType.IMAGE &&
						layer.getContainer() != null &&
						layer.getContainer().photoData.equals(photoToBeRemoved)) {
					layer.setContainer(null);
				}
			}
		}
	}
	
	
	public void resetQuantity() {
		quantity = 1;
	}
	
	
	public void setGlobalScale(float globalScale) {
		this.globalScale = globalScale;
	}
	
	
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	
	/**
	 * Writes the keys the JSON constructor reads, so a space can round-trip. putOpt skips a null
	 * id, and Layers is omitted when null. printWidth and printHeight are not written because
	 * parsing rebuilds them from the design layer.
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.putOpt("Id", id);
			result.put("Index", index);
			result.put("FinalX1", finalX1);
			result.put("FinalX2", finalX2);
			result.put("FinalY1", finalY1);
			result.put("FinalY2", finalY2);
			result.put("DefaultRotation", defaultRotation);
			result.put("Description", description);
			
			if (layers != null) {
				JSONArray layersJSON = new JSONArray();
				for (Layer layer : layers) {
					layersJSON.put(layer.toJson());
				}
				
				result.put("Layers", layersJSON);
			}
			
			result.put("GlobalScale", globalScale);
			
			result.put("Quantity", quantity);
		} catch (JSONException json) {
			// On failure the trace is printed and the partly filled object is still returned.
			json.printStackTrace();
		}
		
		return result;
	}
	
	
	public boolean wasTextAutomaticallyFocused() {
		return textAutomaticallyFocused;
	}

	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Must write in the same order as read in the decoding constructor!
		parcel.writeString(id);
		parcel.writeInt(index);
		parcel.writeInt(finalX1);
		parcel.writeInt(finalX2);
		parcel.writeInt(finalY1);
		parcel.writeInt(finalY2);
		parcel.writeInt(defaultRotation);
		parcel.writeString(description);
		parcel.writeTypedList(layers);
		parcel.writeInt(printWidth);
		parcel.writeInt(printHeight);
		parcel.writeFloat(globalScale);
		
		parcel.writeInt(quantity);
	}
	
	
	/**
	 * Lets Android rebuild a Space through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Space> CREATOR = new Parcelable.Creator<Space>() {
        @Override
        public Space createFromParcel(Parcel parcel) {
             return new Space(parcel);
        }
        @Override
        public Space[] newArray(int size) {
             return new Space[size];
        }
   };
}
