package systems.talmerio.itinventory.Entity;

import java.util.List;

/**
 * String-keyed list of integer ids, e.g. the selected values of a multi-value field. idoitJsonApi
 * sends it as a JSON array of ids.
 */
public class StringIntArrayItem extends StringValueItem {

    public StringIntArrayItem(String key, List<Integer> value) {
        super(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Integer> getValue() {
        return (List<Integer>) super.getValue();
    }

}
