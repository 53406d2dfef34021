// Request interceptor, part 3: the page's requests go through the app while its bridge is there.
if (window.dlinkMobileApp) {
    window.XMLHttpRequest = NativeXhr;
}
