/*
 * Hosts three buttons in a ConstraintLayout whose text and visibility follow a ButtonModel.
 * applyConfig clones the current constraints, shows or hides each button and animates the change.
 * Click handlers are fed through Rx observables that let the first click through and drop repeats
 * within 1.5 seconds. The views exist only after onCreateView, so the setters and applyConfig must
 * be called after it. Every click subscription is disposed in onDestroy.
 */
package ru.drarano.drcu.homeactivity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import androidx.transition.TransitionManager;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import ru.drarano.drcu.R;
import ru.drarano.drcu.homeactivity.buttons.ButtonModel;

public class BottomButtonsFragment extends Fragment {

  private ConstraintLayout root;

  private CompositeDisposable disposables;

  private Button bottomButton;
  private Button topButton;
  private Button redButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    disposables = new CompositeDisposable();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    root = (ConstraintLayout) inflater.inflate(R.layout.fragment_bottom_buttons, container, false);
    bottomButton = root.findViewById(R.id.button_bottom);
    topButton = root.findViewById(R.id.button_top);
    redButton = root.findViewById(R.id.button_red);
    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    disposables.dispose();
  }

  // A text resource of -1 hides the button
  private void applyButton(ConstraintSet c, int button, Button btn, int res) {
    // Visibility goes into the ConstraintSet rather than onto the view, so it takes effect with
    // applyTo and its transition; the text is set on the button at once.
    if (res == -1) {
      c.setVisibility(button, View.GONE);
    } else {
      c.setVisibility(button, View.VISIBLE);
      btn.setText(res);
    }
  }

  private void bindClick(Button button, View.OnClickListener listener) {
    // Subscribing installs the button's listener, and binding the same button again replaces it,
    // so only the latest subscription receives clicks. throttleFirst passes the first click and
    // ignores the others for 1500 ms.
    disposables.add(Observable
        .<View>create(e -> button.setOnClickListener(v -> e.onNext(v)))
        .throttleFirst(1500, TimeUnit.MILLISECONDS)
        .subscribe(listener::onClick)
    );
  }

  public void setBottomClickListener(View.OnClickListener listener) {
    bindClick(bottomButton, listener);
  }

  public void setRedClickListener(View.OnClickListener listener) {
    bindClick(redButton, listener);
  }

  public void setTopClickListener(View.OnClickListener listener) {
    bindClick(topButton, listener);
  }

  public void setVisible(Boolean value) {
    // A null Boolean throws on unboxing.
    root.setVisibility(value ? View.VISIBLE : View.GONE);
  }

  /**
   * Clones the current constraints, changes visibility, then applies them. Calling
   * TransitionManager.beginDelayedTransition before applyTo animates the change.
   */
  public void applyConfig(ButtonModel model) {
    ConstraintSet c = new ConstraintSet();
    c.clone(root);
    // The title drives the top button, the subtitle the bottom one and the button value the red
    // one; each value is a string resource, or -1 to hide the button.
    applyButton(c, R.id.button_top, topButton, model.getTitle());
    applyButton(c, R.id.button_bottom, bottomButton, model.getSubtitle());
    applyButton(c, R.id.button_red, redButton, model.getButton());
    TransitionManager.beginDelayedTransition(root);
    c.applyTo(root);
  }
}
