package app.audio;

/** One slot of ItemListView's page text cache. */
final class PageEntry {
    int id;
    byte[] data;
}
