/*
 * A radio button that carries any object, given at construction and readable through the public
 * field.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.widget.RadioButton;

public class RadioButtonWithObject extends RadioButton {

  public Object object;

  public RadioButtonWithObject(Object object, Context context) {
    super(context);
    this.object = object;

  }

}
