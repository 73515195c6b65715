// Stand-in for Algolia's Android insights library (not served here): what an event is about.
package com.algolia.instantsearch.insights.event;

import java.util.Arrays;
import java.util.List;

public abstract class EventObjects {
  private final List<String> values;

  EventObjects(String... values) {
    this.values = Arrays.asList(values);
  }

  public List<String> getValues() {
    return values;
  }

  /** The JSON field these values go in. */
  public abstract String key();

  public static final class IDs extends EventObjects {
    public IDs(String... objectIDs) {
      super(objectIDs);
    }

    @Override
    public String key() {
      return "objectIDs";
    }
  }

  public static final class Filters extends EventObjects {
    public Filters(String... filters) {
      super(filters);
    }

    @Override
    public String key() {
      return "filters";
    }
  }
}
