// Caches the files listed in precachingItems (serviceWorker.json) and answers from the cache first
self.addEventListener("install", function (e) {
  e.waitUntil(caches.open(cacheName).then(function (c) {
    return c.addAll(precachingItems.map(function (it) { return it.url; }));
  }));
});
self.addEventListener("fetch", function (e) {
  e.respondWith(caches.match(e.request).then(function (r) { return r || fetch(e.request); }));
});
