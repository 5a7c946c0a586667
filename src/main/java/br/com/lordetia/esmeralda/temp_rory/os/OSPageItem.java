/*
 * Pairs a tab title with its fragment; OSPageActivity finds tabs by title, for example the media
 * tab.
 */
package br.com.lordetia.esmeralda.temp_rory.os;

import androidx.fragment.app.Fragment;

public class OSPageItem<T extends Fragment> {
  private String title;
  private T fragment;

  public OSPageItem(String title, T fragment) {
    this.title = title;
    this.fragment = fragment;
  }

  public String getTitle() {
    return title;
  }

  public T getFragment() {
    return fragment;
  }
}
