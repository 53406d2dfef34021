// Request interceptor, part 2: an XMLHttpRequest look-alike that sends through the app.
window.NativeXhr = function () {
    this.headers = {};
    this.readyState = 0;
};
NativeXhr.prototype.open = function (method, url) {
    this.method = method;
    this.url = url;
    this.readyState = 1;
};
NativeXhr.prototype.setRequestHeader = function (name, value) {
    this.headers[name] = value;
};
NativeXhr.prototype.getAllResponseHeaders = function () {
    return this.responseHeaders || "";
};
NativeXhr.prototype.send = function (body) {
    var xhr = this;
    nativeRequest({method: xhr.method, url: xhr.url, data: body, headers: xhr.headers}).then(function (answer) {
        xhr.readyState = 4;
        xhr.status = answer.statusCode;
        xhr.responseHeaders = answer.headers;
        xhr.responseText = xhr.response = answer.data;
        if (xhr.onreadystatechange) xhr.onreadystatechange();
        if (xhr.onload) xhr.onload();
    });
};
