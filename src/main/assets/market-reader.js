window.__snajperReadMarket = function (request) {
  var title = document.querySelector('h1'), price = document.querySelector('[itemprop="price"]');
  var currency = document.querySelector('[itemprop="priceCurrency"]'), data = null, reason;
  var value = price && parseFloat((price.getAttribute('content') || price.textContent).replace(/[^\d.,]/g, '')
    .replace(/[.,](?=\d{3}(\D|$))/g, '').replace(',', '.'));
  if (!title || !(value >= 0)) reason = 'Przejdź do konkretnej licytacji.';
  else if ([].some.call(document.querySelectorAll('button, a, input'), function (control) {
    return /^(Licytuj|Place bid)$/i.test((control.textContent || control.value || '').trim());
  })) data = {isAuction: true, url: location.href, title: title.textContent.trim(), price: value,
    currency: currency && (currency.getAttribute('content') || currency.textContent.trim())};
  SnajperMarketMessages.postMessage(JSON.stringify({request: request, href: location.href, data: data, reason: reason}));
};
