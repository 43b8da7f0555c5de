// Stand-in: the network API's array-backed per-category user data holder.
package oracle.spatial.network.lod;

import java.util.Arrays;

public class CategorizedUserDataImpl implements CategorizedUserData
{
  private UserData[] data;

  public CategorizedUserDataImpl(int numberOfCategories)
  {
    data = new UserData[numberOfCategories];
  }

  public UserData getUserData(int category)
  {
    return category < data.length ? data[category] : null;
  }

  /** Grows the holder when the category lies beyond its current size. */
  public void setUserData(int category, UserData userData)
  {
    if (category >= data.length)
      data = Arrays.copyOf(data, category + 1);
    data[category] = userData;
  }
}
