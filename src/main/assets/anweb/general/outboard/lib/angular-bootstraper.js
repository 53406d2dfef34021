// Request interceptor, part 1: the table of requests waiting for the app's answer, by promise id.
window.promises = window.promises || {};
