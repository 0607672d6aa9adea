/*
 * Lets the user pick a background colour for a product, either from a fixed set of swatches or
 * from a colour picker, and hands the choice back to the calling activity in the PRODUCT_COLOR
 * result extra. On each resume, loadProduct fetches the product list on a background thread and
 * keeps the product whose id matches the PRODUCT_ID extra. Then, on the UI thread, showProduct
 * sets the step text and highlights any colour already passed in. selectedColor is the shared
 * state: click handlers write it, showSelectedColor draws it, and returnSelectedColor finishes
 * with it once it holds a real colour. Views and resources are looked up in onCreate, which must
 * run before any of these methods touch them.
 */
package print.io;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.Analytics;
import unnamed.ColorPickerDialog;
import unnamed.DialogUtils;
import unnamed.InstructionsDialog;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;

public class ActivityOptionBackground extends ActivitySideMenu{

    static final TaggedLogger logger = new TaggedLogger(ActivityOptionBackground.class);

    /**
     * Batch for the current product request. It is replaced on each load, and the old one is
     * passed to releaseQuietly before a new load and on pause.
     */
    ApiRequestBatch pendingTask;
    /**
     * Set from the products response by matching id. It stays null until a matching product
     * arrives, and onClickHelp returns early while it is null.
     */
    Product product;
    // -2 means no color has been chosen yet
    private int selectedColor = -2;

    /**
     * Swatch icons, one per preset colour. showSelectedColor and resetSwatches swap each one
     * between its default and selected drawable.
     */
    private ImageView whiteCaseIcon;
    private ImageView grayCaseIcon;
    private ImageView blackCaseIcon;
    private ImageView purpleCaseIcon;
    private ImageView lightGreenCaseIcon;
    private ImageView lightBlueCaseIcon;
    private ImageView lightYellowCaseIcon;
    private ImageView orangeCaseIcon;
    private ImageView blueCaseIcon;
    private ImageView lightRedCaseIcon;
    private ImageView yellowCaseIcon;
    private ImageView darkRedCaseIcon;
    private ImageView greenCaseIcon;
    private ImageView darkBlueCaseIcon;
    /**
     * Swatch for custom colours, bound to image_view_plus_dummy. The picked colour itself is
     * painted onto a separate view, image_view_plus.
     */
    private ImageView plusIcon;
  private TextView stepText;
  /**
   * Cached in onCreate, so swatch drawables are fetched from one Resources instance.
   */
  private Resources resources;
  boolean loadStarted;

  /**
   * Every swatch goes back to its default drawable first, so at most one is highlighted after the
   * call.
   */
  private void showSelectedColor(int color)
    {
        resetSwatches();
        // Each preset case matches the value its onClick handler stores. Any other value lands in
        // default, so a picker colour that equals a preset, say -1, highlights the white swatch
        // rather than the plus icon.
        switch (color) {
            case -1:
                whiteCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_white_selected));
                break;
            case -10261850:
                purpleCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_purple_selected));
                break;
            case -15030339:
                blueCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_selected));
                break;
            case -2521980:
                lightRedCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_light_selected));
                break;
            case -15024848:
                greenCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_selected));
                break;
            case -2504849:
                yellowCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_selected));
                break;
            case -16744003:
                darkBlueCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_dark_selected));
                break;
            case -10920602:
                grayCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_gray_selected));
                break;
            case -15024996:
                lightGreenCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_light_selected));
                break;
            case -224206:
                orangeCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_orange_selected));
                break;
            case -4374460:
                darkRedCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_dark_selected));
                break;
            case -14507811:
                lightBlueCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_light_selected));
                break;
            case -75470:
                lightYellowCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_light_selected));
                break;
            case -16777216:
                blackCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_black_selected));
                break;
           // Nothing chosen yet, so only the reset applies and no swatch is highlighted.
           case -2:
               break;
            default:
                // custom color from the picker
                plusIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_add_selected));
                findViewById(R.id.image_view_plus).setBackgroundColor(color);

        }
    }

  /**
   * Loads the product off the UI thread, then hands over to showProduct on the UI thread. It
   * is called from every onResume, and onNewIntent clears loadStarted so a new intent is not
   * blocked by the guard.
   */
  private void loadProduct()
  {
    if (loadStarted){ return; }

    ViewUtils.startThread(new Runnable()
    {

      // Read from the intent inside run, so the response callback below can compare product ids
      // against it.
      int productId;
      String variantSku;

      @Override
      public void run() {
        acquire();
        // The batch from an earlier load, or null on the first load, is handed to releaseQuietly
        // before a new batch replaces it in pendingTask.
        ViewUtils.releaseQuietly(pendingTask);

        // Country and currency load before the product request. On failure no request is made, and
        // the error dialog appears only while the activity is resumed.
        if(!loadCountryAndCurrency())
        {
          release();

          if (isActivityResumed()){
            DialogUtils.showErrorDialog(ActivityOptionBackground.this);
          }

          return;

        }

        // -1 is the default when the extra is absent, so a missing id finishes the activity
        // without making a request.
        productId = getIntent().getIntExtra("PRODUCT_ID", -1);
        if (productId == -1){
          logger.error("Product ID must be defined for this activity.");
          finish();
          return;
        }

        // Handled like a missing id: an empty or absent SKU finishes the activity before any
        // request is made.
        variantSku = getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
        if (StringUtils.isEmpty(variantSku)){
          logger.error("Product variant SKU must be defined.");
          finish();
          return;
        }

        pendingTask = new ApiRequestBatch(ActivityOptionBackground.this)
        {
          @Override
          public void onFinish()
          {
            // showProduct reads product.getName() and product.getId(), so it runs only when
            // the product was found. onFinish runs on the UI thread, where it updates views.
            if (product != null)
            {
              showProduct();
            } else
            {
              logger.error("No matching product in response.");
              DialogUtils.showErrorDialog(ActivityOptionBackground.this);
            }
          }

          // A cancelled batch closes the screen and leaves the RESULT_CANCELED result set in
          // onCreate.
          @Override
          public void onCancel()
          {
            finish();
          }
          };

        // The request is attached to the batch before start is called. The callback only stores
        // the match, and onFinish reacts to it.
        ApiClient.getAllProducts(pendingTask,  ActivityOptionBackground.this, new ResponseCallback<ProductsResponse>()
        {
          @Override
          public void onResponse(ProductsResponse response)
          {
            List<Product> products = response.getProducts();
            // Linear scan: the first product with the matching id wins and the loop stops there.
            // If none matches, product keeps whatever value it had, and onFinish reports an error
            // only when that value is null.
            for(Product p : products)
            {
              if (p.getId() == productId){
                ActivityOptionBackground.this.product = p;
                break;
              }
            }
          }
          });
        pendingTask.start();
        release();
      }
    });
  }

    /**
     * Called from onFinish once product is set. It reads the starting colour from the
     * PRODUCT_COLOR extra, or -2 if the extra is absent, so a colour chosen earlier shows as
     * highlighted.
     */
    final void showProduct()
    {
        Analytics.sendScreen(this, String.format("Case Color Style - %s", product.getName()));
        selectedColor = getIntent().getIntExtra("PRODUCT_COLOR", -2);

        int productId = product.getId();
        // Default text with step 3, which stays for any product id not matched below, such as
        // acrylic blocks. The second argument is the step number formatted into the string: phone
        // cases get the same text with 6, and shower curtains get the border text with 2.
        stepText.setText(Html.fromHtml(getString(R.string.step_choose_case_background_color, 3)));
        if (productId == Constants.ProductIds.wovenBlanketsId) {
          stepText.setText(Html.fromHtml(getString(R.string.step_choose_background_border, 3)));
        } else if (productId == Constants.ProductIds.fleeceBlanketsId) {
          stepText.setText(Html.fromHtml(getString(R.string.step_choose_background_border, 3)));
        } else if (productId == Constants.ProductIds.showerCurtainsId) {
          stepText.setText(Html.fromHtml(getString(R.string.step_choose_background_border, 2)));
        } else if (productId == Constants.ProductIds.throwPillowsId) {
          stepText.setText(Html.fromHtml(getString(R.string.step_choose_pillow_back_pillow, 4)));
        } else if (productId == Constants.ProductIds.tabletCasesId) {
          stepText.setText(Html.fromHtml(getString(R.string.step_choose_case_background_color, 4)));
        } else if (productId == Constants.ProductIds.phoneCasesId) {
          stepText.setText(Html.fromHtml(getString(R.string.step_choose_case_background_color, 6)));
        }

        // This also resets every swatch first, so a highlight from before a reload does not
        // survive.
        showSelectedColor(selectedColor);
    }

    /**
     * Only a real colour ends the screen. With -2, for example after the picker is dismissed
     * without a choice, the activity stays open and the result remains RESULT_CANCELED.
     */
    private void returnSelectedColor() {
        if (selectedColor != -2){
            // The caller reads the colour from the PRODUCT_COLOR extra, which is the same key
            // showProduct reads on entry.
            Intent i = new Intent();
            i.putExtra("PRODUCT_COLOR", selectedColor);
            setResult(RESULT_OK, i);

            finish();
            // Same slide animation pair as the back press, applied right after finish.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Puts every swatch, plus icon included, back to its default drawable. It does not clear the
     * colour painted onto image_view_plus.
     */
    private void resetSwatches(){
        whiteCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_white_default));
        grayCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_gray_default));
        blackCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_black_default));
        purpleCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_purple_default));
        lightGreenCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_light_default));
        lightBlueCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_light_default));
        lightYellowCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_light_default));
        orangeCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_orange_default));
        blueCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_default));
        lightRedCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_light_default));
        yellowCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_default));
        darkRedCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_dark_default));
        greenCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_default));
        darkBlueCaseIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_dark_default));
        plusIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_add_default));
    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Slides back with the same animation pair that returnSelectedColor uses.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Routes the back view through onBackPressed, so both paths leave with the same animation and
     * the cancelled result.
     */
    public void onClickBack(View view){
        onBackPressed();
    }

    /**
     * Each preset handler follows the same three steps: store the colour, highlight its swatch,
     * then return it. One tap therefore ends the screen with RESULT_OK.
     */
    public void onClickBlack(View view){
        selectedColor = -16777216;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickBlue(View view){
        selectedColor = -15030339;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickBlueDark(View view){
        selectedColor = -16744003;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickBlueLight(View view){
        selectedColor = -14507811;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickGray(View view){
        selectedColor = -10920602;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickGreen(View view){
        selectedColor = -15024848;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickGreenLight(View view){
        selectedColor = -15024996;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    @Override
    public void onClickHelp(View view) {
        final String TITLE = getString(R.string.select_color_title);
        String MESSAGE = null;
        // The help text depends on the product, so nothing is shown until loading has set it.
        if (product == null) { return; }
        int productId =  product.getId();
        // Product ids without a branch here leave MESSAGE null, and that null is passed to
        // showMessage as it is.
        if (productId == Constants.ProductIds.tabletCasesId) {
             MESSAGE = getString(R.string.help_product_tablet_cases_step_3_4);
        } else if (productId == Constants.ProductIds.phoneCasesId) {
            MESSAGE = getString(R.string.help_product_phone_case_step_3_4);
         } else if (productId == Constants.ProductIds.wovenBlanketsId) {
             MESSAGE = getString(R.string.help_product_woven_blanket_step_3_4);
        } else if (productId == Constants.ProductIds.showerCurtainsId) {
             MESSAGE = getString(R.string.help_product_shower_curtain_step_3_4);
        } else if (productId == Constants.ProductIds.acrylicBlocksId) {
             MESSAGE = getString(R.string.help_product_acrilic_block_step_3_4);
        } else if (productId == Constants.ProductIds.fleeceBlanketsId) {
          MESSAGE = getString(R.string.help_product_fleece_blanket_step_1_2);
        } else if (productId == Constants.ProductIds.throwPillowsId) {
          MESSAGE = getString(R.string.help_select_color_throw_pillow);
        }
        DialogUtils.showMessage(this, MESSAGE, TITLE);
    }

    public void onClickOrange(View view){
        selectedColor = -224206;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    /**
     * Starts the custom colour flow. The tapped view is cast to ImageView and marked selected
     * right away, before any colour is chosen.
     */
    public void onClickPlus(View view){
        resetSwatches();
        ImageView imageView = (ImageView) view;
        imageView.setImageDrawable(resources.getDrawable(R.drawable.icon_color_add_selected));

        // The picker is created only after the instructions dialog closes, and only when onClosed
        // reports false.
        DialogUtils.showInstructionsDialog(ActivityOptionBackground.this, getString(R.string.drag_finger_to_select_color), getString(R.string.custom_color_instructions), new InstructionsDialog.Listener()
        {
          // Held so that onColorSelected can dismiss the dialog it belongs to.
          ColorPickerDialog picker;

            @Override
            public void onClosed(boolean dontShowAgain)
            {
              if (!dontShowAgain)
              {
                // The picker starts at white regardless of the current selection.
                picker = new ColorPickerDialog(new ColorPickerDialog.Listener()
                {
                  @Override
                  public void onDismissed()
                  {
                      // Runs whether or not a colour was picked. If selectedColor is still -2, the
                      // reset clears the plus highlight and the screen stays open.
                      showSelectedColor(selectedColor);
                      returnSelectedColor();
                  }

                  @Override
                  public void onColorSelected(int color)
                  {
                    // Stores the picked colour before dismissing, so the dismissal path sees it
                    // and returns it through returnSelectedColor.
                    selectedColor = color;
                    findViewById(R.id.image_view_plus).setBackgroundColor(color);
                    picker.dismiss();
                    picker = null;
                  }
                }, Color.WHITE);

                // Shown through the support fragment manager, tagged with this activity's class
                // name.
                picker.show(getSupportFragmentManager(), getClass().getName());
              }
            }
          });
    }

    public void onClickPurple(View view){
        selectedColor = -10261850;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickRedDark(View view){
        selectedColor = -4374460;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickRedLight(View view){
        selectedColor = -2521980;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickWhite(View view){
        selectedColor = -1;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickYellow(View view){
        selectedColor = -2504849;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    public void onClickYellowLight(View view){
        selectedColor = -75470;
        showSelectedColor(selectedColor);
        returnSelectedColor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Views are looked up once here. Every swatch method dereferences these fields, and
        // Android runs onCreate before the onResume that starts the load.
        setContentView(R.layout.activity_option_background);

        whiteCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_white);
        grayCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_gray);
        blackCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_black);
        purpleCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_purple);
        lightGreenCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_green_light);
        lightBlueCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_blue_light);
        lightYellowCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_yellow_light);
        orangeCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_orange);
        blueCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_blue);
        lightRedCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_red_light);
        yellowCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_yellow);
        darkRedCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_red_dark);
        greenCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_green);
        darkBlueCaseIcon = (ImageView)findViewById(R.id.image_view_icon_case_blue_dark);
        plusIcon = (ImageView)findViewById(R.id.image_view_plus_dummy);
        stepText = (TextView) findViewById(R.id.textview_step_choose_color);
        resources = getResources();

        // Makes leaving without a choice report RESULT_CANCELED. returnSelectedColor replaces it
        // with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
      super.onNewIntent(intent);
      loadStarted = false;
    }

    @Override
    protected void onPause()
    {
      super.onPause();
      // Hands the in-flight batch to releaseQuietly when the activity leaves the foreground. The
      // next onResume calls loadProduct again, which builds a fresh batch.
      ViewUtils.releaseQuietly(pendingTask);
    }

    @Override
    protected void onResume()
    {
      super.onResume();
      loadProduct();
    }

}
