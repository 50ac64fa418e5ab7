// Posts the chosen file's text as the raw body of /api/v1/importcsv (gsmid left out: round-robin).
byId('f').onsubmit = function (ev) {
  ev.preventDefault();
  var file = this.elements.file.files[0];
  var gsmid = formParams(this).gsmid;
  var out = byId('out');
  if (!file) return;
  out.className = '';
  out.textContent = 'Importing...';
  file.text().then(function (text) {
    return api('/api/v1/importcsv', { gsmid: gsmid }, {
      method: 'POST',
      headers: { 'Content-Type': 'text/plain; charset=utf-8' },
      body: text
    });
  }).then(function (r) {
    out.className = 'ok';
    out.textContent = 'Import: ' + r;
  }, showErr('out'));
};
