/*
 * Builds a wizard step that shows the host's build options as a grid and reports the user's pick
 * back to the host. The step title carries the host's step index plus one, and the grid has at
 * most maxColumns columns. A click marks the option in the adapter, passes its name to
 * host.selectItem and then calls host.onComplete. The step offers no default or preselected
 * option.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.Option;
import print.io.view.ExpandableHeightGridView;

public class GridOptionStep implements OptionStep {
    protected StepHost host;
    protected Context context;
    protected LayoutInflater inflater;
    protected List<ProductBuildOption> options;

    protected int maxColumns;
    protected boolean multiSelect;
    protected int itemWidth;

    public GridOptionStep(StepHost host, int maxColumns, boolean multiSelect) {
        this.host = host;
        this.context = host.getFragmentActivity();
        this.options = host.getBuildOptions();
        this.maxColumns = maxColumns;
        this.multiSelect = multiSelect;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A quarter of the screen width, e.g. 1080 px gives 270 px.
        itemWidth = ViewUtils.getScreenWidth(context) / 4;
    }

    @Override
    public View createView(ViewGroup parent) {

        View view = inflater.inflate(R.layout.item_custom_step_layout_design, parent, false);
        // Adds 1 so an index of 0 is shown as step 1.
        Spanned spanned = Html.fromHtml(context.getString(R.string.step_choose_photo_layout_design, 1 + host.getStepIndex(this)));
        ((TextView)view.findViewById(R.id.textview_step_title)).setText(spanned);

        ExpandableHeightGridView gv = (ExpandableHeightGridView)view.findViewById(R.id.gridview_step_options);

        // Caps columns at maxColumns: with 5 options and a cap of 3 the grid gets 3 columns, with
        // 2 options it gets 2, so a short list fills its row; no options gives 0 columns.
        int numColumns = options.size() >= maxColumns ? maxColumns  : options.size();

        gv.setNumColumns(numColumns);
        gv.setAdapter(new OptionGridAdapter(context, options, R.drawable.placeholder_three_dots, numColumns, multiSelect));
        gv.setExpanded(true);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Read once when the listener is created, which is after setAdapter above, so it is
            // the OptionGridAdapter built for this grid.
            OptionGridAdapter adapter = (OptionGridAdapter)gv.getAdapter();

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is updated before the host is told, so the selection shows even if
                // onComplete moves on to another step.
                adapter.setSelectedPosition(position);
                host.selectItem(GridOptionStep.this, options.get(position).getName());
                host.onComplete();
            }
        });

        return view;
    }

    @Override
    public void onShown(boolean activated) {

    }

    /**
     * A layout step has no product option value to preselect.
     */
    @Override
    public Option findOnlyValidOption(List<Option> selectedOptions) {
        return null;
    }

    @Override
    public Option getDefaultOption() {
        return null;
    }

}
