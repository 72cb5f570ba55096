/*
 * Actions for a list of Specification items: download one while a given progress bar shows
 * progress, and expose the list.
 */
package app.marks;

import android.view.View;
import android.widget.ProgressBar;

import com.zennolix.models.Specification;

import java.util.ArrayList;

public interface SpecificationActions {
    void downloadSpecification(Specification specification, ProgressBar progressBar, View view);

    ArrayList<Specification> getSpecifications();
}
