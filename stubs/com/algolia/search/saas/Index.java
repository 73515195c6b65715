// Stand-in for Algolia's Android search client (not served here).
package com.algolia.search.saas;

public class Index {
  private final String indexName;

  Index(String indexName) {
    this.indexName = indexName;
  }

  public String getIndexName() {
    return indexName;
  }
}
