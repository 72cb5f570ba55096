package app.fee;

import java.util.List;

/**
 * Source of the school fee rows that FeeStructureAdapter2 shows.
 */
public interface FeeView {

    /**
     * The live rows, each a HashMap of "month", "amount" (collected) and "expected_amount".
     */
    List getFeeList();
}
