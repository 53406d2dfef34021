// Request interceptor, part 4: hands a request to the app's bridge; the app answers through
// window.promises[id].resolve({statusCode, headers, data}).
window.nativeRequest = function (request) {
    var id = "p" + Date.now() + Math.random().toString(36).slice(2);
    return new Promise(function (resolve) {
        promises[id] = {
            resolve: function (answer) {
                delete promises[id];
                resolve(answer);
            }
        };
        dlinkMobileApp.request(JSON.stringify({method: request.method, url: request.url,
            data: request.data || "", headers: request.headers || {}, promiseId: id}));
    });
};
