// Shared helpers of the admin pages.
function byId(id) { return document.getElementById(id); }

// Query string from an object; empty or null values are left out.
function query(params) {
  var parts = [];
  for (var k in params || {}) {
    var v = params[k];
    if (v !== undefined && v !== null && v !== '') parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(v));
  }
  return parts.length ? '?' + parts.join('&') : '';
}

// GET (or opts.method) an API path; resolves to the parsed JSON (or raw text), rejects with the error text.
function api(path, params, opts) {
  return fetch(path + query(params), opts || {}).then(function (r) {
    return r.text().then(function (t) {
      if (!r.ok) throw new Error(r.status + ': ' + (t || r.statusText));
      try { return JSON.parse(t); } catch (e) { return t; } // JSON, else the raw text
    });
  });
}

// Error handler writing the message into the element with that id.
function showErr(id) {
  return function (e) {
    var o = byId(id);
    o.className = 'err';
    o.textContent = e.message;
  };
}

// Named form fields as an object (checked radios only).
function formParams(form) {
  var p = {};
  new FormData(form).forEach(function (v, k) { p[k] = v; });
  return p;
}

// Table row of text cells (textContent: data never goes through innerHTML).
function row(cells) {
  var tr = document.createElement('tr');
  cells.forEach(function (c) {
    var td = document.createElement('td');
    td.textContent = c === null || c === undefined ? '' : String(c);
    tr.appendChild(td);
  });
  return tr;
}

function button(label, onclick) {
  var b = document.createElement('button');
  b.type = 'button';
  b.textContent = label;
  b.onclick = onclick;
  return b;
}
