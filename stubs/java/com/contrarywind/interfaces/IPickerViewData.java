// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView), which no registry here
// serves: the one interface the app uses, the text a picker row shows for an item.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
