// oldBrowserSvg: a WebView without SVG gets the no-svg class, so the page shows its images instead.
window.drcuModules = window.drcuModules || {};
if (typeof SVGRect === "undefined") {
    document.documentElement.className += " no-svg";
}
