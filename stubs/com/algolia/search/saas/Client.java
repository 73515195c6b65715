// Stand-in for Algolia's Android search client (not served here): it only names its indices.
package com.algolia.search.saas;

public class Client {
  public Client(String applicationId, String apiKey) {
  }

  public Index getIndex(String indexName) {
    return new Index(indexName);
  }
}
