// Marks the page with the account's theme; the app's brand palette selects :root[data-contractor-theme=nivida].
document.documentElement.setAttribute('data-contractor-theme','nivida');
